/*
 * A fragment that starts store-credential (vending) authorization when it is created and passes
 * activity results back to its AppSilentLoginHandler. Before launching, it checks that SDK options
 * exist and the app context is ready; otherwise it posts a failure to Login and closes its host
 * activity.
 */
package com.mivaria.operate.account.silent;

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

public class AppSilentLoginFragment extends MediatorFragment {
    /**
     * There is one handler per fragment, and it both launches the auth and receives its result.
     */
    public final AppSilentLoginHandler handler;

    public AppSilentLoginFragment() {
        handler = new AppSilentLoginHandler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, goes to the handler together with the hosting
        // activity.
        handler.onVendingResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotchScreenCompat.applyPortActivity(getActivity());

        TheeOptions options = TheeOperate.getOptions();
        // In this broken state initSdk is given the options even if they are null, and then code 5
        // with the broken-state string is posted.
        if (options == null || !OperateProvider.getInstance().isAppContextReady()) {
            if (getActivity() != null) {
                initSdk(getActivity(), options);
                Login.getInstance().postResult(new AlResult<Void>(
                        5,
                        false,
                        Res.string("thee_error_broken_state")
                ));
                finishActivity();
                return;
            }
            // Without an activity nothing is posted and no auth starts, so Login gets no result
            // from this path.
            AlLog.v("AppLoginFragment onCreate getContext is null");
            return;
        }

        handler.launchVendingAuth(this);
    }
}
