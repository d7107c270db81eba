/*
 * Runs an HtmlFragment full screen while driving the static NotchScreenCompat state: initViews
 * sets the force flag and applies cutout support, onViewCreated and setOrientation reapply it, and
 * onDestroy unregisters any held receiver (when an activity is still attached) before resetting
 * the flag to false.
 */
package com.mivaria.operate.component;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.support.app.HtmlFragment;

public class HtmlFullScreenBackGameFragment extends HtmlFragment {
    public BroadcastReceiver screenReceiver;

    /**
     * Override to return true so that a detected cutout counts as a notch even when compat notch
     * mode is off.
     */
    public boolean shouldForceNotch() {
        return false;
    }

    @Override
    public void initViews() {
        super.initViews();
        NotchScreenCompat.setForceNotch(shouldForceNotch());
        NotchScreenCompat.applyToActivity(getActivity());
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null && screenReceiver != null) {
            getActivity().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        NotchScreenCompat.setForceNotch(false);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotchScreenCompat.applyPortActivity(getActivity());
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        NotchScreenCompat.applyToActivity(getActivity());
    }
}
