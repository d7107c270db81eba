/*
 * Debounces clicks: subclasses implement OnPreventMultipleClick, which is skipped when the same
 * view is clicked again within 2000 ms.
 */
package com.mivaria.operate.support.app;

import android.os.SystemClock;
import android.view.View;

public abstract class OnPreventMultipleClickListener implements View.OnClickListener {

    public static final int DEBOUNCE_INTERVAL = 2000;
    /**
     * Static, so it is shared by all instances while lastView is per instance.
     */
    public static long lastClickTime;
    public View lastView;

    @Override
    public void onClick(View v) {
        if (lastView != v || SystemClock.elapsedRealtime() - lastClickTime >= DEBOUNCE_INTERVAL) {
            lastView = v;
            lastClickTime = SystemClock.elapsedRealtime();
            OnPreventMultipleClick(v);
        }
    }

    public abstract void OnPreventMultipleClick(View v);
}
