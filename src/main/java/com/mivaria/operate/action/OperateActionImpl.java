/*
 * Turns a server-described action into an Android behaviour: launching another app by intent,
 * opening an HTML page or the user center, viewing a URL, showing a popup or toast, or starting an
 * APK download. Callers store a ProtocolSupportModel in pendingModel and then call
 * runIntentOnUiThread, which switches on the action type on the UI thread. For "box" and "app" it
 * first fetches a client code into acode, then prepareAndLaunchIntent builds the intent and, if it
 * cannot be started, runs the model's fallback type and arguments instead. Static fields
 * pendingModel, resultCode, useFallback and acode carry state between these calls, so pendingModel
 * must be set before an intent launch can fall back.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.account.apk.ClientCodeReceiver;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.HtmlOrientation;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;

import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateActionImpl {

    /**
     * Compared with the "action" argument: when the intent cannot be resolved but its package is
     * installed and the action equals this value, the vending app is opened on its home page
     * instead of falling back.
     */
    public static final String ACTION_LAUNCH = "action.launch";

    /**
     * Last model handed to launchWithModel or launchProtocolModel; prepareAndLaunchIntent reads
     * its fallback fields and launchPendingIntent matches its key.
     */
    public static ProtocolSupportModel pendingModel;

    /**
     * Outcome of the last dispatch as set in this class: 31 intent started, 32 inner link or user
     * center, 33 outer link, 34 download, 35 popup, 36 toast, 37 no matching pending model.
     */
    public static int resultCode;
    /**
     * Set true when an intent could not be started and the fallback ran; it lets
     * downloadOrResolveUrl proceed even though the vending app is already installed.
     */
    public static boolean useFallback;

    /**
     * Client code fetched before each "box" or "app" launch; prepareAndLaunchIntent copies it into
     * extra.data.user_info as "a_code".
     */
    public static String acode;

    public static void openUserCenter(Activity activity, JSONObject requestArgs) {
        showUserCenter(activity , requestArgs);
    }

    public static void launchAction(Activity activity, final JSONObject actionArgs) {
        launchDefaultAction(activity,actionArgs);
    }

    public static void startDownload(Activity activity,  final JSONObject actionArgs) {
        downloadOrResolveUrl(activity,actionArgs);
    }

    public static void handleDownloadAction(Activity activity, final JSONObject actionArgs) {
        handleDownloadStatus(activity,actionArgs);
    }

    public static void downloadOrResolveUrl(final Activity activity, final JSONObject actionArgs) {
        // Outside fallback mode an installed vending app makes a download pointless, so only a
        // toast is shown; in fallback mode the intent was unusable, so the download goes ahead.
        if(AlChecker.isVendingAppInstalled()&&!useFallback){
            ActivityExt.toast(Res.string("thee_download_toast_install_already"));
            return;
        }
        //url不含.apk时，跟踪重定向获取apk地址
        final String url = actionArgs.optString("url");
        // A URL without ".apk" may be a redirecting link, so a HEAD request on a worker thread
        // reads its redirect target before any network work touches the UI thread.
        if(!url.contains(".apk")) {
            final ProgressDialog dialog = new ProgressDialog(activity, Res.string("thee_ope_loading"));
            dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = Method.HEAD.openConnection(Request.head().api(url));
                        // Redirects are not followed so the first response's Location header can
                        // be read directly.
                        connection.setInstanceFollowRedirects(false);
                        String location = connection.getHeaderField("Location");
                        actionArgs.put("url", TextUtils.isEmpty(location) || !location.contains(".apk") ? url : location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Running this in finally means the progress dialog is always dismissed
                        // and download handling still continues, with the original URL, when the
                        // request throws.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                handleDownloadAction(activity, actionArgs);
                            }
                        });
                    }
                }
            }).start();
        }else {
            handleDownloadStatus(activity,actionArgs);
        }
    }

    public static void showUserCenter(Activity activity, JSONObject actionArgs) {
        // Any user center already showing is dismissed first so only one is on screen.
        UserCenterNewHandler.dismissUserCenter(activity);
        UserCenterDialog dialog = new UserCenterDialog(activity, actionArgs.optString("url")) {
            @Override
            public void cancel() {
                super.cancel();
                // The floating button is shown and hidden per source, so closing the user center
                // only removes the USER_CENTER reason for showing it.
                OperateProvider.getInstance().getFabController().hideFrom(FabController.ShowSource.USER_CENTER);
                Startup.requestIfEmpty();
            }

            @Override
            public void show() {
                super.show();
                OperateProvider.getInstance().getFabController().show(FabController.ShowSource.USER_CENTER);
            }
        };
        dialog.show();
    }

    public static void launchDefaultAction(final Activity activity, final JSONObject actionArgs) {
        // No projection is passed, so the confirm dialog's positive button only dismisses it; this
        // serves the "popup" action type.
        confirmDownload(activity, null, actionArgs);
    }

    public static int launchWithModel(final Activity activity, final ProtocolSupportModel actionModel) {
        // Stored so a failed intent launch can run the model's fallback and launchPendingIntent
        // can match its key later.
        pendingModel = actionModel;
        return runIntentOnUiThread(activity, new Intent(), pendingModel.actionType, pendingModel.actionArgs);
    }

    public static void openHtmlPage(Activity activity, JSONObject actionArgs) {
        openHtmlWithOrientation(activity, actionArgs);
    }

    public static void openHtmlWithOrientation(Activity activity, JSONObject actionArgs) {
        // Missing title, url or orientation arguments are passed on as empty strings by optString.
        HtmlOrientation.startWithOrientation(activity, actionArgs.optString("title"),
                actionArgs.optString("url"), actionArgs.optString("orientation"));
    }

    public static void handleDownloadStatus(final Activity activity, final JSONObject actionArgs) {
        String url = actionArgs.optString("url");
        // With no URL in the arguments, the current vending app model's APK URL is used.
        if (TextUtils.isEmpty(url)) {
            url = VendingAppDownload.getCurrentModel().apkDownloadUrl;
        }
        // The download projection's status chooses between a toast, the download controller, or a
        // dialog that offers to start the download.
        switch (WebkitDownloader.getProjection(url).status()) {
            // 0: already installed
            case UrlProjection.STATUS_INSTALLED:
                ActivityExt.toast(Res.string("thee_download_toast_install_already"));
                break;
            // A running or finished download reopens the download controller instead of starting a
            // new one.
            case UrlProjection.STATUS_RUNNING:
            case UrlProjection.STATUS_SUCCESSFUL:
                VendingDownloadController.show(activity, WebkitDownloader.getProjection(url), null);
                break;
            default:
                // When "package" is missing or names the vending app, its own download dialog is
                // shown; any other package gets the generic confirm dialog, whose positive button
                // starts the download directly.
                if (actionArgs.optString("package", "com.brinonix.vending").equals("com.brinonix.vending")) {
                    showDownloadDialog(activity, WebkitDownloader.getProjection(url), actionArgs);
                } else {
                    confirmDownload(activity, WebkitDownloader.getProjection(url), actionArgs);
                }
                break;
        }
    }

    public static void prepareAndLaunchIntent(Activity activity, Intent intent, JSONObject actionArgs, String action_type) {
        final String action = actionArgs.optString("action");
        final String pkg = actionArgs.optString("package");
        // optInt yields 0 when "flags" is absent, and 0 leaves the intent's flags untouched.
        final int flags = actionArgs.optInt("flags");
        intent.setAction(action);
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }
        if (flags != 0) {
            intent.setFlags(flags);
        }

        final String uriData = actionArgs.optString("uri_data");
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }

        JSONObject extraParams = actionArgs.optJSONObject("extra");
        if (extraParams != null) {
            try {
                // Only an "extra.data" object is enriched: it gains sdk_back_info with this app's
                // package and, when logged in, user_info with the uid and acode.
                JSONObject data = extraParams.optJSONObject("data");
                if (data != null) {
                    data.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                    extraParams.put("data", data);
                    if (ApiMain.isLoggedIn()) {
                        JSONObject user_info = new JSONObject();
                        user_info.put("uid",
                                String.valueOf(getOperateProvider().getUserProvider().getLoginEntity().getUid()));
                        user_info.put("a_code", acode);
                        data.put("user_info", user_info);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every extra key becomes an intent extra; Integer and Boolean values keep their type,
            // while anything else, including the nested "data" object, is passed as its string
            // form, so "data" arrives as JSON text.
            Iterator<String> iterator = extraParams.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (extraParams.opt(key) instanceof Integer) {
                    intent.putExtra(key, extraParams.optInt(key));
                } else if (extraParams.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extraParams.optBoolean(key));
                } else {
                    intent.putExtra(key, extraParams.optString(key));
                }
            }
        }

        // User identity extras are added to every intent built here, whether or not extras were
        // supplied.
        final UserProvider user = OperateProvider.getInstance().getUserProvider();
        LoginEntity entity = user.getLoginEntity();
        PlatformUserInfoEntity info = user.getPlatformUserInfo();
        intent.putExtra("uid", entity.getUid());
        intent.putExtra("user_nick", info.getNick());
        intent.putExtra("show_phone", info.getMobile());
        intent.putExtra("auth_key", info.getEncryptMobile());
        intent.putExtra("user_icon", info.getAvatar());

        // Three outcomes: a resolvable intent (for "box" also a new enough vending app) is started
        // and fallback mode cleared; otherwise an installed package with ACTION_LAUNCH opens the
        // vending app home; otherwise the pending model's fallback runs with useFallback set.
        if (AlChecker.isIntentSupported(intent)
                && (!"box".equals(action_type) || isVendingVersionSupported(actionArgs))) {
            useFallback = false;
            // The intent is started from the provider's current activity, not from the activity
            // passed in.
            startIntentActivity(getOperateProvider().getActivity(), intent);
        } else if (AlChecker.isAppInstalled(pkg) && ACTION_LAUNCH.equals(action)) {
            new VendingAppAction()
                    .setTraceFrom(extraParams != null ? extraParams.optString("intent_external_trace", "") : "")
                    .setHome()
                    .startVendingApp(activity);
        } else {
            AlLog.e("intent is not supported");
            useFallback = true;
            // Relies on pendingModel having been set by the caller that started this dispatch.
            runIntentOnUiThread(activity, new Intent(), pendingModel.fallbackType, pendingModel.fallbackArgs);
        }
    }

    public static int runIntentOnUiThread(final Activity activity, final Intent intent, final String type,
                                           final JSONObject actionArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Everything below runs on the UI thread; each branch records its result code and
                // event attributes before acting.
                switch (type) {
                    case "box":
                    case "app":
                        EventId.EventAttribute.exitElementContent =
                                Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                        EventId.EventAttribute.adItemType =
                                Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));

                        // The client code arrives asynchronously, so the intent is built only in
                        // the callback after acode is stored; resultCode becomes 31 later if
                        // startIntentActivity succeeds.
                        ClientCodeReceiver.fetchClientCode(new AlListener<String>() {
                            @Override
                            public void onFinished(AlResult<String> result) {
                                setActionCode(result.data());
                                launchIntent(activity, intent, actionArgs, type);
                            }
                        });

                        break;
                    case "inner_link":
                        EventId.EventAttribute.exitElementContent =
                                Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        EventId.EventAttribute.adItemType =
                                Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        setResultCode(32);
                        openHtmlPage(activity, actionArgs);
                        break;
                    case "sdk":
                        EventId.EventAttribute.exitElementContent =
                                Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        EventId.EventAttribute.adItemType =
                                Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        setResultCode(32);
                        openUserCenter(activity,actionArgs);
                        break;
                    case "outer_link":
                        setResultCode(33);
                        // "outer_link" hands the "url" argument to whichever app handles
                        // ACTION_VIEW.
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(actionArgs.optString("url")));
                        activity.startActivity(intent);
                        break;
                    case "popup":
                        setResultCode(35);
                        launchAction(activity, actionArgs);
                        break;
                    case "toast":
                        setResultCode(36);
                        ActivityExt.toast(actionArgs.optString("prompt"));
                        break;
                    // Unknown types are treated as downloads; with no arguments the vending app's
                    // default download starts, otherwise the URL path through startDownload.
                    case "download":
                    default:
                        setResultCode(34);
                        if (actionArgs == null) {
                            new VendingAppDownload().download(activity);
                            return;
                        }
                        startDownload(activity, actionArgs);
                        break;
                }
            }
        });
        // Activity.runOnUiThread runs the action immediately only when already on the UI thread,
        // so from another thread this returns the result code held before the switch above runs.
        return resultCode;
    }

    /**
     * Stores the code in the shared static field and returns it, so callers can set and return in
     * one expression.
     */
    public static int setResultCode(int resultCode) {
        OperateActionImpl.resultCode = resultCode;
        return OperateActionImpl.resultCode;
    }

    /**
     * Stores the client code for the next intent built by prepareAndLaunchIntent and returns it.
     */
    public static String setActionCode(String acode) {
        OperateActionImpl.acode = acode;
        return OperateActionImpl.acode;
    }

    public static void launchIntent(final Activity activity, final Intent intent,
                                   final JSONObject actionArgs, final String action_type) {
        prepareAndLaunchIntent(activity, intent, actionArgs,action_type);
    }

    // 当 key 与 {@link #pendingModel} 的 key 一致时重新执行其 action，返回当前结果码
    public static int launchPendingIntent(String key, Intent ret) {
        // 37 is returned when no pending model matches; a match replaces it with the dispatch
        // result.
        resultCode = 37;
        if (ret == null) {
            ret = new Intent();
        }

        // key must be non-null, since equals is called on it; the caller's intent, or a new one,
        // becomes the base of any intent built for the action.
        if (pendingModel != null && key.equals(pendingModel.key)) {
            return runIntentOnUiThread(getOperateProvider().getActivity(), ret, pendingModel.actionType,
                    pendingModel.actionArgs);
        }
        return resultCode;
    }

    public static void launchProtocolModel(final Activity activity, final OperateActionImpl.ProtocolSupportModel actionModel) {
        pendingModel = actionModel;
        // The model is stored even when the activity is not valid, so a later launchPendingIntent
        // with its key can still run it.
        if (AlChecker.isActivityValid(activity)) {
            runIntentOnUiThread(activity, new Intent(), pendingModel.actionType, pendingModel.actionArgs);
        }
    }

    public static void confirmDownload(Activity activity, final UrlProjection projection,
                                        final JSONObject actionArgs) {
        // The prompt is rendered as HTML; with a projection the positive button starts that
        // download and toasts that it is running, without one it only closes the dialog.
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .cancelable(true)
                .title(actionArgs.optString("title"))
                .negativeButton(actionArgs.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positiveButton(actionArgs.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (projection != null) {
                            projection.download();
                            ActivityExt.toast(Res.string("thee_download_toast_running"));
                        }
                    }
                }),
                Html.fromHtml(actionArgs.optString("prompt"))
        ).show();
    }

    public static void showDownloadDialog(final Activity activity, final UrlProjection projection,
                                        final JSONObject actionArgs){
        // Unlike confirmDownload, the prompt is passed as plain text and the positive button opens
        // the download controller for the projection rather than downloading directly.
        new VendingAppDownloadDialog(activity, new AbsDialog.Builder()
                .title(actionArgs.optString("title"))
                .negativeButton(actionArgs.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positiveButton(actionArgs.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (projection != null) {
                            VendingDownloadController.show(activity, projection, null);
                        }
                    }
                }),
                actionArgs.optString("prompt")
        ).show();
    }

    public static void startIntentActivity(Activity activity, Intent intent) {
        try {
            // resultCode is set to 31 before startActivity, so it stays 31 even when startActivity
            // then throws.
            if (AlChecker.isActivityValid(activity)) {
                resultCode = 31;
                AlLog.v("Use Intent, %s", Misc.toString(intent));
                activity.startActivity(intent);
                AlContext.Options options = AlContext.options();
                // Enter and exit animations come from the shared AlContext options.
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
            } else if (activity != null) {
                AlLog.e("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
            } else {
                AlLog.e("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed launch is reported with the intent, the error and the launching activity's
            // class name.
            new OpeExpReport()
                    .setAction("operate.action.launch_app")
                    .setIntent(intent)
                    .setError(e)
                    .setEntry(activity.getClass().getSimpleName())
                    .send();
        }
    }

    /**
     * Checks the installed vending app against the action's minimum: with no installed version
     * name it fails, a positive "min_box_version" is compared with the version code, otherwise
     * version names are compared; for example an installed "5.2" with "min_version_name" "5.10"
     * gives false because 2 is less than 10, and a missing minimum name makes compareVersion
     * return 1, so it passes.
     */
    public static boolean isVendingVersionSupported(JSONObject actionArgs) {
        final String versionName = App.vendingAppVersionName();
        if (TextUtils.isEmpty(versionName)) {
            return false;
        }

        final int minBoxVersion = actionArgs.optInt("min_box_version");
        if (minBoxVersion > 0) {
            return App.vendingAppVersionCode() >= minBoxVersion;
        }

        return compareVersion(versionName, actionArgs.optString("min_version_name")) >= 0;
    }

    // @return 如果 version1 大于 version2, 返回大于 0 的数字
    public static int compareVersion(String version1, String version2) {
        if (version1.equals(version2)) {
            return 0;
        }

        if (TextUtils.isEmpty(version2)) {
            return 1;
        }

        final String[] version1Array = version1.split("\\.");
        final String[] version2Array = version2.split("\\.");
        final int minLength = Math.min(version1Array.length, version2Array.length);

        int diff = 0;
        int i = 0;
        for (; i < minLength; ++i) {
            // Only the sign of diff is used, so the result is always -1, 0 or 1.
            diff = parseVersionPart(version1Array[i]) - parseVersionPart(version2Array[i]);
            if (diff != 0) {
                break;
            }
        }

        if (diff == 0) {
            // Starts at i, the index where the shared parts ran out, so only the longer name's
            // extra parts are checked.
            for (int j = i; j < version1Array.length; ++j) {
                if (parseVersionPart(version1Array[j]) > 0) {
                    return 1;
                }
            }
            for (; i < version2Array.length; ++i) {
                if (parseVersionPart(version2Array[i]) > 0) {
                    return -1;
                }
            }
        }
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }

    /**
     * Reads the leading run of digits only: "3beta" gives 3, while "rc1" and "" give 0.
     */
    private static int parseVersionPart(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public static OperateProvider getOperateProvider() {
        return OperateProvider.getInstance();
    }

    /**
     * Response model for the action protocol; parse fills the fields read by the dispatch methods
     * above.
     */
    public static class ProtocolSupportModel implements ResponseModel {

        public String rawJson;

        public String key;
        public String actionType;
        public String fallbackType;
        public JSONObject actionArgs;
        public JSONObject fallbackArgs;

        public String from = "";

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // A response counts as successful only when its body code is 200 and "result" is
            // present and not null.
            return body.optInt("code") == 200 && !body.isNull("result");
        }

        @Override
        public void parse(JSONObject response) {
            // The parsed response is rewrapped under "result" so rawJson keeps the shape of the
            // original response body.
            JSONObject result = new JSONObject();
            try {
                result.put("result", response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            rawJson = result.toString();
            key = response.optString("key");
            actionType = response.optString("action_type");
            fallbackType = response.optString("fallback_type");
            // Missing "action_args" or "fallback_args" leave these fields null; the download
            // branch of runIntentOnUiThread handles null arguments.
            actionArgs = response.optJSONObject("action_args");
            fallbackArgs = response.optJSONObject("fallback_args");
            JSONObject actionExtraArgs = actionArgs != null ? actionArgs.optJSONObject("extra") : null;
            if (actionExtraArgs != null) {
                // "from" is read from action_args.extra and stays "" when either level or the key
                // is missing.
                from = actionExtraArgs.optString("from", "");
            }
        }
    }
}
