/*
 * Builds intents that ask a companion store app to open a route, and launches them from a host
 * activity. A set* route method fills the shared intent field with a "data" extra holding JSON
 * with a "router" key and optional "params". A setTrace* method fills externalTrace.
 * startVendingApp then either falls back to VendingAppDownload or fetches a client code, and
 * startWithCode merges login and profile data into the intent before launch starts the activity. A
 * route setter must run before startVendingApp, because a null intent always takes the download
 * branch.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.mivaria.operate.account.apk.ClientCodeReceiver;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

public class VendingAppAction {

    /**
     * Action string for an OAuth entry; every route builder in this class uses ROUTE_ACTION
     * instead.
     */
    public static final String OAUTH_ACTION = "com.brinonix.vending.action.OAUTH";

    public static final String ROUTE_ACTION = "com.brinonix.vending.action.ROUTE";

    /**
     * Built by the route setters, each of which replaces the previous intent; startWithCode and
     * launch read and change it in place.
     */
    public Intent intent;

    /**
     * Sent as the intent_external_trace extra; it stays null, and is put as null, when no
     * setTrace* method was called.
     */
    public String externalTrace;


    public VendingAppAction setTraceFromResource(int resId) {

        // The resource string becomes the single section of the trace path.
        externalTrace = new FromPathBuilder().appendSection(Res.getString(resId)).build();
        return this;
    }

    public VendingAppAction setPostDetail(int postId) {

        intent = buildPostDetailIntent(postId);

        return this;
    }

    public Intent buildPostDetailIntent(int postId) {


        // For postId 42 the data extra holds router "post/detail" and params {"id": 42}, with the
        // id stored as a number.
        Intent intent = new Intent(ROUTE_ACTION);
        JSONObject data = new JSONObject();
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("id", postId);
            data.put("router", "post/detail");
            data.put("params", parameters);
        } catch (JSONException je) {
            // Rethrown unchecked, so callers of the builder never handle JSONException.
            throw new RuntimeException(je);
        }

        intent.putExtra("data", data.toString());

        return intent;
    }

    public final OperateProvider getOperateProvider() {

        return OperateProvider.getInstance();
    }

    @SuppressWarnings("unused")
    public VendingAppAction setGameDetail() {

        this.intent = new Intent(ROUTE_ACTION);
        JSONObject data = new JSONObject();
        try {
            JSONObject parameters = new JSONObject();
            // Here the id is stored as a string of the configured gameId, unlike the numeric id of
            // the post route.
            parameters.put("id", String.valueOf(getOperateProvider().getConfigModel().gameId));
            data.put("router", "game/detail");
            data.put("params", parameters);
        } catch (JSONException ignore) {
            throw new RuntimeException(ignore);
        }

        this.intent.putExtra("data", data.toString());

        return this;
    }


    @SuppressWarnings("unused")
    public VendingAppAction setTraceFrom(String externalTrace) {

        this.externalTrace = new FromPathBuilder().appendSection(externalTrace).build();
        return this;
    }

    @SuppressWarnings("unused")
    public VendingAppAction setTraceFromResourceArgs(int resId, String section, String args) {

        // Builds the trace from one pair made of the resource string, a section and its args, not
        // from a single section.
        this.externalTrace = new FromPathBuilder().appendPair(Res.getString(resId), section, args).build();
        return this;
    }

    public VendingAppAction setCouponCenter() {

        this.intent = new Intent(ROUTE_ACTION);
        JSONObject data = new JSONObject();
        try {
            // The coupon center route carries no params object.
            data.put("router", "yhq/center");
        } catch (JSONException ignore) {
            throw new RuntimeException(ignore);
        }

        this.intent.putExtra("data", data.toString());

        return this;
    }

    /**
     * 跳转到首页
     */
    public VendingAppAction setHome() {

        this.intent = new Intent(ROUTE_ACTION);
        JSONObject data = new JSONObject();
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("tab_keys", "main-indexRecommend");
            data.put("router", "home");
            data.put("params", parameters);
        } catch (Throwable e) {
            AlLog.e(e, "VendingAppAction exception: %s", e.getMessage());
        }

        this.intent.putExtra("data", data.toString());

        return this;
    }


    public void startVendingApp(final Activity activity) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only the companion app gets the intent, which carries the player's uid and codes.
                if (intent != null && AlChecker.isIntentSupported(intent.setPackage(AlChecker.VENDING_PACKAGE))) {
                    try {
                        // The code arrives asynchronously; whatever result.data() holds, including
                        // a failed result's data, is handed to startWithCode.
                        ClientCodeReceiver.fetchClientCode(new AlListener<String>() {
                            @Override
                            public void onFinished(AlResult<String> result) {

                                startWithCode(activity, result.data());
                            }
                        });
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                        ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
                    }
                } else {
                    new VendingAppDownload().download(activity, false);
                }
            }
        });
    }

    /**
     * Completes the intent and launches it. Any exception, such as malformed data JSON, is logged
     * and shown as a start-error toast.
     */
    public void startWithCode(final Activity activity, String code) {
        try {
            String data = intent.getStringExtra("data");
            if (!TextUtils.isEmpty(data)) {
                JSONObject bareObject = new JSONObject(data);
                JSONObject infoObject = bareObject.optJSONObject("user_info");
                // user_info is added only when the data has none and the player is logged in; an
                // existing user_info is kept unchanged.
                if (infoObject == null && ApiMain.isLoggedIn()) {
                    infoObject = new JSONObject();
                    infoObject.put("uid", String.valueOf(getOperateProvider().getUserProvider().getLoginEntity().getUid()));
                    // Example: uid 1001 and code "c" give user_info {"uid": "1001", "a_code":
                    // "c"}, with the uid stored as a string.
                    infoObject.put("a_code", code);

                    bareObject.put("user_info", infoObject);

                    // The JSON was parsed into a new object, so without this put the intent would
                    // keep the old data string.
                    intent.putExtra("data", bareObject.toString());
                }
            }

            intent.putExtra("intent_external_trace", externalTrace);

            // These profile extras are added whether or not the login check above added user_info.
            final UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
            LoginEntity user = userProvider.getLoginEntity();
            PlatformUserInfoEntity userInfoModel = userProvider.getPlatformUserInfo();

            intent.putExtra("uid", user.getUid());
            intent.putExtra("user_nick", userInfoModel.getNick());
            intent.putExtra("show_phone", userInfoModel.getMobile());
            intent.putExtra("auth_key", userInfoModel.getEncryptMobile());
            intent.putExtra("user_icon", userInfoModel.getAvatar());

            // The launch result is not used here; launch shows its own toast on failure.
            launch(activity, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {

                }
            });

        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
        }
    }

    /**
     * Starts the intent only for a valid activity and always reports OK or BAD to the callback,
     * including when startActivity throws.
     */
    public final void launch(Activity activity, AlListener<Void> callback) {
        AlLog.v("Use VendingApp Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());
        try {
            if (AlChecker.isActivityValid(activity)) {

                activity.startActivity(intent);
                AlContext.Options options = AlContext.options();
                // The configured start animations replace the default transition and are applied
                // right after startActivity.
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
                callback.onFinished(AlResult.OK);
            } else {
                ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
                AlLog.v("page error, retry later");

                callback.onFinished(AlResult.BAD);
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));

            // An exception report records the action label, the intent, the error and the host
            // activity's simple class name.
            new OpeExpReport().setAction("operate.action.launch_app")
                    .setIntent(intent)
                    .setError(e)
                    .setEntry(activity.getClass().getSimpleName())
                    .send();

            callback.onFinished(AlResult.BAD);
        }
    }

}
