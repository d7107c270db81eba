/*
 * Watches application-wide activity lifecycle events and tells a listener when the provider's
 * activity comes back to the foreground after being paused. Every pause records the activity's
 * class name. A later start fires the listener with OK only if four things hold: the class matches
 * both that name and the provider's activity, the user is logged in, no anti-addiction UI is
 * active, and the user is not adult. The callbacks unregister themselves when an activity of the
 * provider activity's class is destroyed.
 */
package com.mivaria.operate.anti;

import android.app.Activity;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.ActivityLifecycle;

/**
 * 对Activity生命周期的处理器，注册监听，在Paused的时候记录Activity，在Started的时候，查看目前显示的Activity名字是不是跟记录的Activity一致，是则回调
 */
class ActivityLifecycleHandle {

    /**
     * Stays empty until a pause is seen, so no start can match before then.
     */
    public String pausedActivityName = "";

    public ActivityLifecycle lifecycle;

    public ActivityLifecycle registerCallbacks(final AntiPresenter antiPresenter, final AlListener<Void> listener) {
        // The field is assigned inside the call so the destroy callback can unregister this same
        // instance.
        OperateProvider.getInstance().getActivity().getApplication().registerActivityLifecycleCallbacks(lifecycle = new ActivityLifecycle() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                if (activity.getClass().getName().equals(OperateProvider.getInstance().getActivity().getClass().getName()))
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            }


            @Override
            public void onActivityPaused(Activity activity) {
                super.onActivityPaused(activity);
                pausedActivityName = activity.getClass().getName();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);

                String curActivityName = activity.getClass().getName();
                // Matching is by class name, so a new instance of the same activity class also
                // counts as a return.
                if (curActivityName.equals(OperateProvider.getInstance().getActivity().getClass().getName()) && curActivityName.equals(pausedActivityName) && ApiAccount.isLoggedIn() && !antiPresenter.isAntiActive() && !AdultStatusProvider.isAdult()) {
                    listener.onFinished(AlResult.OK);
                }
            }
        });
        return lifecycle;
    }
}
