/*
 * Counts started but not yet stopped activities across the whole application and calls the
 * abstract hooks when that count drops to zero or rises from it. The constructor registers with
 * the given activity's application, and unregister removes that registration.
 */
package com.mivaria.operate.dll;

import android.app.Activity;

import com.mivaria.operate.support.component.ActivityLifecycle;

/**
 * 判定应用的前台/后台切换状态监听器
 */
public abstract class AppStateListener extends ActivityLifecycle {

    public Activity activity;
    public int activeCount = 1;// 第一个界面也会被回调
    public boolean firstStart = true;

    public AppStateListener(Activity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        this.activity = activity;
    }

    @Override
    public void onActivityStarted(Activity ac) {
        if (firstStart) {
            firstStart = false;
            // On the very first start callback, the constructing activity is skipped because
            // activeCount already counts it as 1, so the count stays 1 instead of becoming 2.
            if (ac == activity && activeCount > 0) // 必然之前没跳转过界面
                return;
        }
        if (activeCount <= 0) {
            activeCount = 0;
            onAppForeground();
        }
        activeCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--activeCount <= 0) {
            activeCount = 0;
            onAppBackground();
        }
    }

    public void unregister() {
        this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        this.activity = null;
    }

    public abstract void onAppForeground();

    public abstract void onAppBackground();
}
