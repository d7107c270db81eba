/*
 * Turns lifecycle events of one Activity, and layout changes of its content view, into calls on a
 * single OnLifeCycleCallbacks held in low. Calls reach it only between register() and
 * unregister(), because every handler that acts checks low for null. onActivityDestroyed()
 * notifies the owner and then unregisters by itself.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;

/**
 * Activity生命周期监听类.
 */

class AssistLifeCycleManger implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {

    public interface OnLifeCycleCallbacks extends OnScreenChangedObserver {

        /**
         * called when the host activity is destroyed, or on resume while not logged in
         *
         * @param activity whom
         */
        void onActivityLeft(Activity activity);

        /**
         * called to change usage state
         *
         * @param isOpened true to opened. false to closed
         * @param fromStop true when sent from a lifecycle callback
         */
        void onUsageChanged(boolean isOpened, boolean fromStop);
    }

    public interface OnScreenChangedObserver {

        /**
         * called when the content view layout changes
         *
         * @param w new width
         * @param h new height
         */
        void onScreenChanged(int w, int h);
    }


    public final View contentView;
    public final Activity activity;

    public OnLifeCycleCallbacks low;
    public boolean registered;

    public AssistLifeCycleManger(Activity activity) {
        this.activity = activity;

        this.contentView = activity.findViewById(android.R.id.content);
        // This listener is live from construction but has no effect until register() sets low.
        contentView.addOnLayoutChangeListener(this);
    }

    public void register(OnLifeCycleCallbacks low) {
        // A repeated register() is ignored, so the first callbacks object stays in place.
        if (registered) return;
        this.low = low;
        this.registered = true;
        this.contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        if (this.registered) {
            this.registered = false;
            this.low = null;
            this.contentView.removeOnLayoutChangeListener(this);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Any resumed activity in the application triggers this, not just the tracked one. When
        // logged in, usage reopens; otherwise the owner is told to leave.
        if (low != null) {
            if (TheeOperate.isLogin()) {
                low.onUsageChanged(true, true);
            } else {
                low.onActivityLeft(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only a stop of the tracked activity closes usage, and it passes fromStop as true.
        if (low != null && activity == this.activity) low.onUsageChanged(false, true);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (low != null && activity == this.activity) {
            // The owner is notified before unregister() clears low.
            low.onActivityLeft(activity);
            unregister();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Skipped while the activity is finishing. Without a notch the view's width and height are
        // reported; with one, its right and bottom edges are reported, which also count any left
        // or top inset. Example: left 80 and right 1080 report 1000 or 1080.
        if (low != null && !activity.isFinishing()) {
            if (NotchScreenCompat.getNotchWidth() == 0) {
                low.onScreenChanged(right - left, bottom - top);
            } else {
                low.onScreenChanged(right, bottom);
            }
        }
    }
}
