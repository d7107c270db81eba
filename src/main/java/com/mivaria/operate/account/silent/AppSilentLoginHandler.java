/*
 * Runs a silent login through an external vending app. launchVendingAuth sends a routed intent
 * carrying the game key, started for a result from the given fragment, and the host passes the
 * answer to onVendingResult. There, code 0 hands the auth code to LoginPresenter, whose listener
 * posts success to Login or reports the failure. Most failure paths go through fallback, which
 * either finishes the activity and starts storage login, or calls finishWithFailure to post
 * AlResult.BAD.
 */
package com.mivaria.operate.account.silent;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;

import org.json.JSONObject;

class AppSilentLoginHandler {
    /**
     * Matches the launch to its answer, since onVendingResult ignores any other request code.
     */
    public static final int REQUEST_CODE = 520;

    /**
     * Vending apps below this version code are never asked, and the login fails at once.
     */
    public static final int MIN_VENDING_VERSION_CODE = 12;

    public AppSilentLoginHandler() {

    }

    public void launchVendingAuth(Fragment fragment) {
        final FragmentActivity activity = fragment.getActivity();
        VendingAppAction appAction = new VendingAppAction();
        // If either check fails, the login ends with AlResult.BAD and storage login is not tried.
        if (AlChecker.isActivityValid(activity) && App.vendingAppVersionCode() >= MIN_VENDING_VERSION_CODE) {
            try {
                Intent intent = new Intent("com.brinonix.vending.action.ROUTE");
                intent.setPackage(AlChecker.VENDING_PACKAGE);
                // The extra "data" holds a JSON string shaped like
                // {"router":"login/silent_auth","params":{"game_key":"..."}}, with the game key
                // turned to a string.
                JSONObject jsData = new JSONObject();
                JSONObject jsParams = new JSONObject();
                jsParams.put("game_key", String.valueOf(OperateProvider.getInstance().getConfigModel().gameKey));
                jsData.put("router", "login/silent_auth");
                jsData.put("params", jsParams);
                intent.putExtra("data", jsData.toString());

                fragment.startActivityForResult(intent, REQUEST_CODE);

            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
                fallback(activity);

                new OpeExpReport()
                        .setAction("operate.action.launch_vending")
                        .setIntent(appAction.intent)
                        .setError(e)
                        .putEntry("type", "silent")
                        .setEntry(activity.getClass().getSimpleName())
                        .send();
            }
        } else {
            finishWithFailure(activity);
            AlLog.v("Use App Intent, startVendingAppOauth activity invalid");
        }

    }

    public final void fallback(Activity activity) {
        // Storage login is used only when the config enables it and a session is active. The
        // activity is finished first, and SilentLoginImpl is given no activity.
        if (OperateProvider.getInstance().getConfigModel().login.storageLoginEnabled && OperateProvider.getInstance().isSessionActive()) {
            if (AlChecker.isActivityValid(activity)) {
                activity.finish();
            }
            new SilentLoginImpl().startStorageLogin();
        } else {
            finishWithFailure(activity);
        }
    }

    public final void reportRefreshFailure(Activity activity, AlResult<Void> error) {
        new OpeExpReport().setAction("login.auth.refresh_token")
                .setActivity(activity)
                .setStatusCode(error.code())
                .setErrorResponse(error.message())
                .putEntry("vending_app_version", App.vendingAppVersionName())
                .putEntry("stage", "refresh")
                .send();
    }

    public void onVendingResult(Activity activity, int requestCode, int resultCode, Intent data) {
        AlLog.v("After App Oauth: requestCode: %s, resultCode: %s", requestCode, resultCode);
        if (data != null) {
            // Only the keys are logged, the values carry the auth code
            AlLog.v("Bundle Content: %s", data.getExtras() == null ? null : data.getExtras().keySet());
        }

        // Results for other request codes leave the activity open and post nothing.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                // Bundle.getInt returns 0 for a missing key, so an absent "code" takes the success
                // path.
                int code = data.getExtras().getInt("code");
                if (code == 0){
                    // The ids are stored only on success, before the auth code is exchanged.
                    OperateProvider.getInstance().setVendingId(data.getStringExtra("ids"));
                }
                handleAuthResult(activity, code, data.getStringExtra("auth_code"));
                // The activity is finished while the exchange is still running. The listener keeps
                // this reference for a later fallback.
                activity.finish();
            } else {
                // Reached on a cancelled result, or when the intent or its extras are missing.
                fallback(activity);

				new OpeExpReport()
						.setAction("login.auth.refresh_token")
						.setIntent(data)
						.setStatusCode(resultCode)
                        .putEntry("type", "silent")
						.putEntry("vending_app_version", App.vendingAppVersionName())
						.putEntry("stage", "parse")
						.send();
            }
        }
    }

    public final void handleAuthResult(final Activity activity, int code, final String message) {
        // Any non-zero code skips the exchange and goes straight to fallback.
        if (code == 0) {
            LoginPresenter loginPresenter = LoginPresenter.getInstance();
            loginPresenter.setFinishListener(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (result.success()) {
                        Login.getInstance().postResult(result);
                    } else {
                        reportRefreshFailure(activity, result);
                        fallback(activity);
                    }
                }
            });
            // The auth code from the vending app is passed as the message.
            loginPresenter.loginWithSource("1", message, "KEY_AUTO_APP_LOGIN_SOURCE");
        } else {
            fallback(activity);
        }
    }

    public final void finishWithFailure(Activity activity) {
        if (AlChecker.isActivityValid(activity)) {
            activity.finish();
        }
        // Posted even when the activity was already invalid, so the login caller always gets a
        // result.
        Login.getInstance().postResult(AlResult.BAD);
    }
}
