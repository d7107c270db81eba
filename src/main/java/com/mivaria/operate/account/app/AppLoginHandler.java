/*
 * Launches the vending app's OAuth activity for a fragment and turns its result into a platform
 * login. startVendingAppOauth sends an explicit intent with REQUEST_CODE_VENDING_APP. The host
 * passes the matching activity result to handleVendingAppResult, which on success stores the
 * returned ids and hands uid and token to verifyVendingAppLogin. That method sets a finish
 * listener on the shared LoginPresenter before calling loginByAccount, so the outcome reaches
 * Login or is reported. Launch errors and unexpected result codes are sent as OpeExpReport events.
 */
package com.mivaria.operate.account.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

class AppLoginHandler {
    /**
     * Matched in handleVendingAppResult; results carrying any other request code are ignored
     * there.
     */
    public static final int REQUEST_CODE_VENDING_APP = 520;

    public AppLoginHandler() {}

    public void startVendingAppOauth(Fragment context, String appOauthAction) {
        final Intent intent = new Intent(appOauthAction);
        // Explicit invoke
        intent.setPackage("com.brinonix.vending");
        // Game
        intent.putExtra("game_key", TheeOperate.getOptions().getGameId());
        // Trace
        intent.putExtra("intent_external_trace", new FromPathBuilder()
                .appendSection(Res.getString(Res.string("thee_ope_vending_app_from_login")))
                .build());

        final Activity activity = context.getActivity();
        AlLog.v("Use Intent, %s", Misc.toString(intent));
        if (AlChecker.isActivityValid(activity)) {
            try {
                // Started through the fragment, so the result arrives in the fragment's
                // onActivityResult.
                context.startActivityForResult(intent, REQUEST_CODE_VENDING_APP);
                AlContext.Options options = AlContext.options();
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
            } catch (Exception e) {
                // Any launch failure, such as no activity matching the intent, is logged and
                // reported with the intent and the entry activity's class name instead of
                // propagating.
                e.printStackTrace();
                new OpeExpReport()
                        .setAction("operate.action.launch_vending")
                        .setIntent(intent)
                        .setError(e)
                        .setEntry(activity.getClass().getSimpleName())
                        .send();
            }
        } else {
            AlLog.v("Use App Intent, startVendingAppOauth activity invalid");
        }
    }

    /**
     * Reports a failed account login after the vending app returned credentials. The stage is
     * tagged as refresh, with the result's code and message and the installed vending app version.
     */
    public final void reportRefreshFailure(Activity context, AlResult<Void> result) {
        new OpeExpReport()
                .setAction("login.auth.refresh_token")
                .setActivity(context)
                .setStatusCode(result.code())
                .setErrorResponse(result.message())
                .putEntry("vending_app_version", App.vendingAppVersionName())
                .putEntry("stage", "refresh")
                .send();
    }

    public void handleVendingAppResult(Activity context,
                                       ProgressDialog dialog,
                                       int requestCode,
                                       int resultCode,
                                       Intent data) {
        AlLog.v("After App Oauth: requestCode: %s, resultCode: %s", requestCode, resultCode);
        if (data != null) {
            // Only the extra keys are logged; the values carry the access token
            AlLog.v("Bundle Content: %s", data.getExtras() != null ? data.getExtras().keySet() : null);
        }
        if (requestCode == REQUEST_CODE_VENDING_APP) {
            // Data must be non-null because ids, uid and token are read from its extras. A
            // RESULT_OK without data is neither OK-with-data nor canceled, so it falls into the
            // last branch.
            if (resultCode == Activity.RESULT_OK && data != null) {
                OperateProvider.getInstance().setVendingId(data.getStringExtra("ids"));
                verifyVendingAppLogin(
                        context,
                        dialog,
                        data.getStringExtra("uid"),
                        data.getStringExtra("token"));
                // The activity is finished right after verification is started, without this
                // method waiting for the login outcome.
                context.finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                context.finish();
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Any other result code dismisses the dialog and is reported as a parse-stage
                // failure; the activity is not finished in this branch.
                new OpeExpReport()
                        .setAction("login.auth.refresh_token")
                        .setIntent(data)
                        .setStatusCode(resultCode)
                        .putEntry("vending_app_version", App.vendingAppVersionName())
                        .putEntry("stage", "parse")
                        .send();
            }
        }
    }

    public final void verifyVendingAppLogin(final Activity context,
                                            ProgressDialog dialog,
                                            String uid,
                                            String accessToken) {
        final LoginPresenter controller = LoginPresenter.getInstance();
        // Set before loginByAccount so that the presenter's result goes to this listener. Success
        // is passed to Login; failure is reported and shown as a toast.
        controller.setFinishListener(result -> {
            if (result.success()) {
                Login.getInstance().handleLoginResult(result);
            } else {
                reportRefreshFailure(context, result);
                ActivityExt.toast(result.message());
            }
        });
        controller.loginByAccount(dialog, uid, accessToken);
    }
}
