/*
 * Connects script in the user-center web view to native actions. Page script calls the
 * @JavascriptInterface methods, and most of them post their work to the activity's UI thread
 * before touching views, dialogs or the floating button controller. The navigation methods either
 * step back through web history or close the user center. The account methods fetch the player's
 * game accounts with the current login token and then replace the active user info through
 * doRoleSwitch. invoke dispatches a JSON command by name to the coupon float.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.accountslector.AccountChangeDialog;
import com.mivaria.operate.account.accountslector.AccountsModel;
import com.mivaria.operate.account.accountslector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.coupon.couppop.CouponFloat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterJsInterface {

    /**
     * Serves as the UI-thread host for every posted callback and as the context for each dialog
     * this class opens.
     */
    private final Activity activity;
    private final AlWebView alWebView;
    /**
     * Holds the placeholder that hidePlaceholder hides once the page is ready.
     */
    private final View rootView;

    public UserCenterJsInterface(final Activity activity, final AlWebView alWebView, final View rootView) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.rootView = rootView;
    }

    /**
     * Both account-switch paths end here, so this is the single place where a chosen account
     * becomes the current user info.
     */
    private void doRoleSwitch(UserInfoEntity entity) {
        ApiAccount.setUserInfo(entity);
    }

    @JavascriptInterface
    public void goBack() {
        // Bridge methods are called off the UI thread, so web view and dialog work is posted to
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlLog.v("[FAB] ### can go back?: %s", alWebView.canGoBack());
                // When the page has no history left, back closes the whole user center instead of
                // leaving the web view on its first page.
                if (alWebView.canGoBack()) {
                    alWebView.goBack();
                } else {
                    UserCenterNewHandler.dismissUserCenter(activity);
                }
            }
        });
    }

    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserCenterNewHandler.setPlaceholderVisibility(rootView, View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserCenterNewHandler.dismissUserCenter(activity);
            }
        });
    }

    @JavascriptInterface
    public String invoke(String jsonString) {
        JSONObject result = new JSONObject();
        try {
            // Expects input such as {"name":"openCoupPop","args":{...}}. Malformed JSON is caught
            // below and logged, and the method still returns the result string instead of throwing
            // into the page.
            JSONObject data = new JSONObject(jsonString);
            JSONObject args = data.optJSONObject("args");
            // optString gives "" when "name" is missing, so the switch sees a non-null value and
            // falls to the default branch.
            String name = data.optString("name");
            AlLog.v("[userJs] invoke native method: %s", data);
            data.optJSONObject("callbacks");

            switch (name) {
                case "openCoupPop":
                    // args is null when "args" is absent or not an object, and it is handed to the
                    // coupon float unchanged.
                    CouponFloat.getInstance().show(activity, args);
                    break;
                case "addCoupon":
                    CouponFloat.getInstance().refresh(activity, args);
                    break;
                default:
                    AlLog.v("[userJs] method not support");
                    break;
            }
        } catch (JSONException e) {
            AlLog.e(e, "this is a userJs invoke method exception: %s", e.getMessage());
        }

        String ret = result.toString();
        AlLog.v("[userJs] end invoke method: %s", ret);
        return ret;
    }

    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logout only runs after the positive button is pressed. The dialog is dismissed
                // first, then the account is logged out, then the quit event is reported.
                new ConfirmDialog(activity, new AbsDialog.Builder().positiveButton(Res.string("thee_ope_uc_action_logout"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApiAccount.logout();

                        EventReport.reportEvent("minetab_quit");
                    }
                }).title(Res.string("thee_ope_uc_logout_warning_msg")).negativeButton(Res.string("thee_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })).show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenImg(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog receives the current page URL alongside the image URL supplied by the
                // page.
                FullscreenImgDialog fullscreenImgDialog = new FullscreenImgDialog(activity, alWebView.getUrl(), url);
                fullscreenImgDialog.show();
            }
        });
    }

    @JavascriptInterface
    public void openHtmlPage(String jsonParams) throws JSONException {
        // Parsing happens on the calling thread before posting, so malformed JSON throws back to
        // the bridge caller and not on the UI thread. A missing title, url or orientation becomes
        // "".
        final JSONObject jsonObject = new JSONObject(jsonParams);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OperateProvider.getInstance().getDllHelper().forceShowHideFloatWindow(activity);
                GtFeedbackFragment.startFeedback(activity, jsonObject.optString("title"), jsonObject.optString("url"), jsonObject.optString("orientation"));
            }
        });
    }

    @JavascriptInterface
    public void switchAccount() {
        // The referrers are set before the fetch, so login and account events triggered by this
        // flow are attributed to the mine tab.
        EventId.EventAttribute.pendingLoginReferrer = Res.getString(Res.string("thee_ope_event_id_login_mine_tab"));
        EventId.EventAttribute.pendingAccountReferrer = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));

        // Any open account selector is closed before the fetch and again on success, so the new
        // change dialog is the only selector left showing.
        BaseAccountsSelectorDialog.sendCloseBroadcast(OperateProvider.getInstance().getActivity());
        final LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        final PlatformUserInfoEntity platformUserInfo = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
        OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount();
        // The accounts are fetched with the current login token. On success they feed the change
        // dialog; on failure the server message is shown as a toast.
        new LoginModel().fetchGameAccounts(loginEntity.getToken(), new AlListener<AccountsModel>() {
            @Override
            public void onFinished(AlResult<AccountsModel> result) {
                if (result.success()) {
                    BaseAccountsSelectorDialog.sendCloseBroadcast(OperateProvider.getInstance().getActivity());
                    EventId.EventAttribute.accountCreateReferrer = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));
                    // When an account is picked, the callback reads the user info back from the
                    // provider and does not use finalAccount.
                    final AccountChangeDialog dialog = new AccountChangeDialog(OperateProvider.getInstance().getActivity(), loginEntity.getToken(), platformUserInfo, result.data(), finalAccount -> {
                        final UserInfoEntity entity = OperateProvider.getInstance().getUserProvider().getUserInfo();
                        doRoleSwitch(entity);
                    });
                    // The floating button is disabled while the dialog is up. The dismiss listener
                    // re-enables it whichever way the dialog closes.
                    OperateProvider.getInstance().getFabController().setDisabled(true);
                    dialog.show();

                    dialog.setOnDismissListener(dia -> OperateProvider.getInstance().getFabController().setDisabled(false));
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    @JavascriptInterface
    public void switchAltAccount(String jsonParams) throws JSONException {
        EventId.EventAttribute.pendingAccountReferrer = Res.getString(Res.string("thee_ope_event_id_login_account_manager_account"));
        // Parsed before posting, so bad JSON throws to the caller. The keys "account" and "token"
        // are read later inside the fetch callback.
        final JSONObject jsonObject = new JSONObject(jsonParams);
        activity.runOnUiThread(() -> {
            // The progress dialog is dismissed after both the success and the failure branch, once
            // the fetch reports back.
            final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
            final LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
            new LoginModel().fetchGameAccounts(loginEntity.getToken(), result -> {
                if (result.success()) {
                    // Only one of the player's own game accounts is switched to.
                    for (AccountsModel.AccountEntity entity : result.data()) {
                        // Accounts are matched by exact string equality with the requested
                        // account. If none matches, nothing is switched and only the progress
                        // dialog closes. The token comes from the page, not from the fetched
                        // entry.
                        if (entity.getAccount().equals(jsonObject.optString("account"))) {
                            doRoleSwitch(new UserInfoEntity(entity.getAccount(), jsonObject.optString("token")));
                            break;
                        }
                    }
                } else {
                    ActivityExt.toast(result.message());
                }
                progressDialog.dismiss();
            });
        });
    }

    @JavascriptInterface
    public void updatePage(final String drawerConfigDot) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's string is passed straight through as the key of the red dot to clear.
                OperateProvider.getInstance().getFabController().clearRedDot(drawerConfigDot);
            }
        });
    }
}
