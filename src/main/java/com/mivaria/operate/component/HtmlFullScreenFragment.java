/*
 * Runs an HtmlFragment full screen and applies notch handling through the static NotchScreenCompat
 * state at init, view creation and orientation change, unless shouldApplyNotch returns false;
 * onDestroy resets the shared force flag to false after the parent has torn down.
 */
package com.mivaria.operate.component;

import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.support.app.HtmlFragment;

public class HtmlFullScreenFragment extends HtmlFragment {

    public boolean shouldForceNotch() {
        return false;
    }

    /**
     * Return false to skip every activity and window adjustment in this class; the force flag is
     * still set in initViews either way.
     */
    public boolean shouldApplyNotch() {
        return true;
    }

    @Override
    public void initViews() {
        super.initViews();
        NotchScreenCompat.setForceNotch(shouldForceNotch());
        if (shouldApplyNotch()) {
            NotchScreenCompat.applyToActivity(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotchScreenCompat.setForceNotch(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (shouldApplyNotch()) {
            NotchScreenCompat.applyPortActivity(getActivity());
        }

    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        if (shouldApplyNotch()) {
            // On rotation both steps run: cutout support for the activity first, then top offsets
            // for the window if it is now portrait.
            NotchScreenCompat.applyToActivity(getActivity());
            NotchScreenCompat.applyPortActivity(getActivity());
        }
    }
}
