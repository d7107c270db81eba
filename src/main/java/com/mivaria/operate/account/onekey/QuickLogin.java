/*
 * Runs a one-tap login flow on top of LoginNonPassword. login() makes sure the login context is
 * initialised before it checks support, and when support is confirmed it asks the helper for a
 * phone number. quickLogin() installs the helper on the activity, shows a progress dialog, runs
 * the quick login and passes the token and phone to LoginPresenter. The helper is uninstalled once
 * the login callback fires; release() uninstalls it on other exits. Failed token logins are
 * reported through OpeExpReport and shown as a toast.
 */
package com.mivaria.operate.account.onekey;

import android.app.Activity;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.account.onekey.main.HackQuickLogin;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.data.DataListener;

public class QuickLogin {
    public final HackQuickLogin loginHelper;

    public QuickLogin() {
        loginHelper = new HackQuickLogin();
    }

    /**
     * When canSupport() is already true, the support check runs at once. Otherwise init runs first
     * and the check is started from its callback, whatever code init returned; that code is only
     * logged.
     */
    public void login(Activity activity, AlListener<Void> listener, DataListener<String> phoneListener) {
        if (LoginNonPassword.canSupport()) {
            loginIfSupported(activity, listener, phoneListener);
        } else {
            // Init uses enabled false, the application context, the provider's channel and the
            // client id from the one-key config.
            LoginNonPassword.init(new Options().setEnabled(false).setContext(AlContext.appContext()),
                    new Client().setChannel(OperateProvider.getInstance().getChannelId()).setClientId(OperateProvider.getInstance().getConfigModel().oneKey.clientId), (code, message) -> {
                        AlLog.v("QuickLogin init: %s, %s", code, message);
                        loginIfSupported(activity, listener, phoneListener);
                    });
        }
    }

    public final void loginIfSupported(Activity activity, AlListener<Void> listener, DataListener<String> phoneListener) {
        LoginNonPassword.checkSupport((code, message) -> {
            AlLog.v("QuickLogin canSupport: %s, %s", code, message);
            // The listener hears every outcome before any phone fetch: the code is cast to int,
            // and only code 0 counts as success. The phone number is fetched only in that success
            // case.
            listener.onFinished(new AlResult<>((int) code, code == 0, message));
            if (code == 0L) {
                loginHelper.fetchPhoneNumber(activity, phoneListener);
            }
        });
    }

    public void quickLogin(Activity activity) {
        loginHelper.install(activity);

        // The dialog is dismissed here only on failure. On success it is handed to verifyAndLogin
        // together with the token.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        progressDialog.show();

        LoginNonPassword.quickLogin(activity, (code, message, user) -> {
            AlLog.v("After quick login : %s, %s", code, message);
            if (code == 0L) {
                verifyAndLogin(activity, progressDialog, user.getToken(), user.getPhoneNumber(), user.isCachedPhone());
            } else {
                ActivityExt.toast(message);
                progressDialog.dismiss();
            }
            // Runs after both branches, so the helper installed at the start of quickLogin is
            // removed however the login ends.
            loginHelper.uninstall(activity);
        }, new LoginUiModel().setPrivacyChecked(true));
    }

    public void release(Activity activity) {
        loginHelper.uninstall(activity);
    }

    /**
     * Sends the failed result's code and message as a "login.auth.refresh_token" report tied to
     * the activity.
     */
    public final void reportAuthResult(Activity context, AlResult<Void> result) {
        new OpeExpReport().setAction("login.auth.refresh_token").setActivity(context).setStatusCode(result.code()).setErrorResponse(result.message()).send();
    }

    public final void verifyAndLogin(Activity activity, ProgressDialog progressDialog, String xToken, String phoneNumber, boolean cachedPhone) {
        LoginPresenter login = LoginPresenter.getInstance();
        // The finish listener is set before quickLoginWithToken starts, so the result reaches it.
        // A success goes to Login.handleLoginResult; a failure is reported, then toasted.
        login.setFinishListener(result -> {
            if (result.success()) {
                Login.getInstance().handleLoginResult(result);
            } else {
                reportAuthResult(activity, result);
                ActivityExt.toast(result.message());
            }
        });
        login.quickLoginWithToken(progressDialog, phoneNumber, xToken, cachedPhone);
    }
}
