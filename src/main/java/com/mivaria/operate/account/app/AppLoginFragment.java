/*
 * Runs the vending-app login inside a fragment. onCreate shows a loading dialog and has the
 * AppLoginHandler start the vending app's OAuth activity. onActivityResult then hands the outcome,
 * together with that same dialog, back to the handler. When options are absent or the app context
 * is not ready, it reports a broken-state login failure instead and finishes the host activity.
 */
package com.mivaria.operate.account.app;

import android.content.Intent;
import android.os.Bundle;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

public class AppLoginFragment extends MediatorFragment {
    public static final String OAUTH_ACTION_KEY = "LoginRelayFragment.KEY_ACTION_OAUTH";

    public final AppLoginHandler handler = new AppLoginHandler();
    public ProgressDialog progressDialog;

    public final OperateProvider getOperateProvider() {
        return OperateProvider.getInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded and the handler filters by its own request code.
        // progressDialog may be null here if onCreate took a failure branch.
        handler.handleVendingAppResult(getActivity(), progressDialog, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchScreenCompat.applyPortActivity(getActivity());
        final TheeOptions options = TheeOperate.getOptions();
        if (options != null && getOperateProvider().isAppContextReady()) {
            progressDialog = ProgressDialog.show(getOperateProvider().getActivity(),
                    Res.string("thee_ope_loading"));
            // Without arguments an empty bundle is used, so the default OAuth action below
            // applies.
            final Bundle argument = getArguments() != null ? getArguments() : new Bundle();
            handler.startVendingAppOauth(this, argument.getString(OAUTH_ACTION_KEY, "com.brinonix.vending.action.OAUTH"));
        } else if (getActivity() != null) {
            initSdk(getActivity(), options);
            Login.getInstance().handleLoginResult(new AlResult<Void>(5,
                    false, Res.string("thee_error_broken_state")));
            finishActivity();
        } else {
            AlLog.v("AppLoginFragment onCreate getContext is null");
        }
    }
}
