/*
 * Moves the game's render view out of its activity into a floating container while the app is in
 * the background, and puts it back when the app returns or the user closes the float. An app-state
 * listener registered by init calls scheduleShowDelayed on background and cancelScheduledShow on
 * foreground. Both talk to a main-looper Handler, which builds the float on MSG_SHOW after 500 ms
 * and restores the view on MSG_HIDE. buildProxyView detaches the view and remembers its parent and
 * child index, and attachProxyView uses those to reinsert it. The container's two buttons either
 * close the float or bring the game task to the front, retrying once per second.
 */
package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.dll.AppStateCallback;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.util.List;

public class Floater {

    /**
     * Delay before a queued show runs; a MSG_HIDE sent within this window removes the queued
     * MSG_SHOW before it is handled.
     */
    public static final int SHOW_DELAY_MS = 500;
    public static final int MSG_SHOW = 1;
    public static final int MSG_HIDE = 2;
    /**
     * Time in ms of the last user-driven open, from the permission check or the enabling switch;
     * -1 means never. buildProxyView tags the open event keep_open only when this is -1 or more
     * than five minutes old.
     */
    public static long lastOpenTime = -1;
    /**
     * Set when the user taps the container's close button and reset by buildProxyView; MSG_HIDE
     * skips restoring the view while it is true.
     */
    public boolean closed;
    /**
     * childIndex and parent record where the game view sat before buildProxyView detached it, so
     * attachProxyView can reinsert it at the same index.
     */
    public int childIndex;
    public FloaterConfig config;
    public FloaterContainer container;
    public GameViewHelper gameViewHelper;
    public ViewGroup parent;
    /**
     * Orientation the current container was built for; a change makes buildProxyView build a new
     * container.
     */
    public boolean portrait;
    /**
     * True from a queued show until cancelScheduledShow, and it stays true after the show runs, so
     * a second background event does not queue another show.
     */
    public boolean scheduled;
    /**
     * True only while a show is queued and no message has been handled yet; onActivityResumed does
     * nothing during that time.
     */
    public boolean starting;

    public final Handler handler = new Handler(Looper.getMainLooper()) {

        // View taken by the last MSG_SHOW, kept so that MSG_HIDE can put it back; it is null when
        // no game view was found, and attachProxyView ignores null.
        public ProxyView pendingView;

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // The scheduled show has now either run or been dropped.
            starting = false;

            switch (message.what) {
                case MSG_SHOW: {
                    // obj carries the boxed fromOnResume flag set in scheduleShowDelayed.
                    pendingView = buildProxyView(((boolean) message.obj));
                    break;
                }
                case MSG_HIDE: {
                    // Drops a show that is still waiting, so hiding before the delay ends means
                    // the view is never moved.
                    getHandler(Floater.this).removeMessages(MSG_SHOW);
                    // A closed float was already restored by the close click, so it is not
                    // restored a second time.
                    if (!isClosed(Floater.this)) {
                        showProxyView(Floater.this, pendingView);
                    }
                    break;
                }
            }
        }
    };

    public Floater() {
    }

    /**
     * Static relays used from the inner classes; each calls the matching instance method or reads
     * or writes the matching field.
     */
    public static ProxyView createProxyView(Floater floater, boolean z) {
        return floater.buildProxyView(z);
    }

    public static boolean isClosed(Floater floater) {
        return floater.closed;
    }

    public static void cancelScheduledShow(Floater floater) {
        floater.cancelScheduledShow();
    }

    public boolean isScheduled() {
        return this.scheduled;
    }

    /**
     * MSG_HIDE is sent with no delay, so if the show is still queued it is handled first and
     * removes it; if the show has already run, MSG_HIDE puts the view back.
     */
    public final void cancelScheduledShow() {
        if (this.scheduled) {
            Message.obtain(this.handler, MSG_HIDE).sendToTarget();
            this.scheduled = false;
        }
    }

    public static Handler getHandler(Floater floater) {
        return floater.handler;
    }

    public static boolean setClosed(Floater floater, boolean closed) {
        floater.closed = closed;
        return closed;
    }

    /**
     * Both outcomes stamp lastOpenTime and start a float_window_execute event whose referrer
     * depends on the outcome; buildProxyView later calls Tracker.opt with the same name and
     * commits it.
     */
    public static boolean checkOverlayPermission(Context context) {
        boolean hasPermission = FloatPermissionUtil.INSTANCE.requestPermission(context);
        //统计权限判断及引导事件
        if (hasPermission) {
            lastOpenTime = System.currentTimeMillis();
            Tracker.make("float_window_execute")
                    .put("referrer", DLLRes.getString(Res.string("thee_ope_event_str_open_alert_permission")));
        } else {
            lastOpenTime = System.currentTimeMillis();
            Tracker.make("float_window_execute")
                    .put("referrer", DLLRes.getString(Res.string("thee_ope_event_str_system_config_dialog")));
        }
        return hasPermission;
    }

    public static void showProxyView(Floater floater, ProxyView view) {
        floater.attachProxyView(view);
    }

    /**
     * Returns the container's content size, or (-1, -1) before any container exists.
     */
    public Point getContainerPosition() {
        return container != null ? container.getContentSize() : new Point(-1, -1);
    }

    public static void scheduleShow(Floater floater, Activity activity, boolean fast) {
        floater.scheduleShowDelayed(activity, fast);
    }

    public static void relaunchActivity(Floater floater, Activity activity) {
        floater.restartActivity(activity);
    }

    public static void bringTaskToFront(Floater floater, Context context, ActivityManager activityManager, ActivityManager.RunningTaskInfo runningTaskInfo, int i) {
        floater.postRetryBringTask(context, activityManager, runningTaskInfo, i);
    }

    /**
     * Must run before any show is scheduled, since scheduleShowDelayed reads config. When switched
     * is false, no listener, helper or hook is set up, and scheduleShowDelayed never queues a
     * show, so gameViewHelper is never read while it is null.
     */
    public void init(final Activity activity, FloaterConfig config) {
        if (config.switched) {
            registerAppStateListener(activity);
            String packageName =  DLLImplApk.singleton().getMainPkgName();
            boolean useHookShow = false;
            if (packageName.equals("com.mivaria.operate.demo")) {
                useHookShow = true;
            }
            this.gameViewHelper = new GameViewHelper(useHookShow, config.gameContainer);
            String[] abis = Build.SUPPORTED_ABIS;
            // The hook is installed only when the primary ABI is neither x86 nor x86_64; on those
            // ABIs switched stays as configured.
            if (!"x86".equals(abis[0]) && !"x86_64".equals(abis[0])) {
                try {
                    HookUtil.getInstance().install(config);
                } catch (UnsatisfiedLinkError e) {
                    config.switched = false; //without libpine.so the float window is switched off
                    AlLog.e("[GT] floater error libpine.so not found");
                }
            }
            portrait = DLLImplApk.singleton().getProvider().isPortrait();
        }
        // config is stored even when switched is false.
        this.config = config;
    }

    /**
     * Runs only when no show is pending. When scheduleShowDelayed queues a show here,
     * cancelScheduledShow then posts MSG_HIDE, which removes that queued MSG_SHOW and puts back
     * any view taken by an earlier show.
     */
    public void onActivityResumed(Activity activity) {
        if (!this.starting) {
            scheduleShowDelayed(activity, true);
            cancelScheduledShow();
        }
    }

    /**
     * Runs on the main looper through MSG_SHOW. When no game view is found it returns null and
     * changes nothing except closed. Otherwise it may rebuild the container, detaches the view
     * while saving its parent and index, moves it into the container and makes it visible.
     */
    public final ProxyView buildProxyView(boolean fromOnResume) {
        this.closed = false;
        final Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        ProxyView proxyView = gameViewHelper.findGameView(activity);
        if (proxyView.getView() == null) {
            return null;
        }
        TrackEvent event = Tracker.opt("float_window_execute");
        long now = System.currentTimeMillis();
        // Example: if lastOpenTime was set two minutes ago the referrer is left alone; if it was
        // set six minutes ago (more than 300000 ms) or never set, keep_open is used instead.
        if (Floater.lastOpenTime == -1 || now - Floater.lastOpenTime > 5 * 60 * 1000) {
            event.put("referrer", DLLRes.getString(Res.string("thee_ope_event_str_keep_open")));
        }
        event.commit();
        boolean isPortrait = DLLImplApk.singleton().getProvider().isPortrait();
        // A container is built on the first show or when the orientation differs from the one it
        // was built for; otherwise the existing container and its listeners are reused.
        if (this.container == null || isPortrait != this.portrait) {
            this.portrait = isPortrait;
            this.container = new FloaterContainer(activity.getApplication(), this.portrait, new OnOperateClickListener() {
                // Marks the float closed and puts the game view back in its parent right away.
                public void onPrimaryClick() {
                    Tracker.take("float_window_mode_click")
                            .put("item_type", DLLRes.getString(Res.string("thee_ope_event_str_close"))).commit();

                    setClosed(Floater.this, true);
                    showProxyView(Floater.this, proxyView);
                }

                public void onSecondaryClick() {
                    Tracker.take("float_window_mode_click")
                            .put("item_type", DLLRes.getString(Res.string("thee_ope_event_str_return_game"))).commit();
                    final String appName = DLLImplApk.singleton().getMainPkgName();

                    // On HarmonyOS the task lookup is skipped and the activity is restarted
                    // directly.
                    if (Device.isHarmonyOs()) {
                        relaunchActivity(Floater.this, activity);
                    } else {
                        /*
                         * check for permission
                         */
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.REORDER_TASKS") != 0) {
                            // Without REORDER_TASKS (checkSelfPermission is not
                            // PERMISSION_GRANTED, which is 0), the package's launch intent is
                            // started instead; if the package has none, nothing happens.
                            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appName);
                            if (intent != null) {
                                activity.startActivity(intent);
                            }
                        } else {
                            ActivityManager activityManager = (ActivityManager) activity.getSystemService(activity.ACTIVITY_SERVICE);
                            // Scans up to 100 tasks; each task whose top activity belongs to the
                            // package is moved to the front and gets its own retry chain.
                            List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(100);
                            boolean found = false;
                            for (final ActivityManager.RunningTaskInfo info : runningTaskInfoList) {
                                if (info == null) {
                                    continue;
                                }
                                ComponentName topActivity = info.topActivity;
                                if (topActivity != null && topActivity.getPackageName().equals(appName)) {
                                    found = true;
                                    activityManager.moveTaskToFront(info.id, 0);
                                    /*
                                     * bring to front once from system may get failed,we do retry some times to improve success rate
                                     */
                                    bringTaskToFront(Floater.this, activity, activityManager, info, 0);
                                }
                            }

                            if (!found) {
                                /*
                                 * no task of this app was found, we just relaunch this game
                                 */
                                relaunchActivity(Floater.this, activity);
                            }
                        }
                    }
                }
            });
        }

        // parent is null when the view is not attached, and then childIndex keeps its previous
        // value.
        this.parent = (ViewGroup) proxyView.getView().getParent();
        // The view is paused while it changes parent and resumed once it is in the container.
        proxyView.pause();
        if (this.parent != null) {
            this.childIndex = this.parent.indexOfChild(proxyView.getView());
            this.parent.removeView(proxyView.getView());
        }
        this.container.attachContent(proxyView.getView(), fromOnResume);
        proxyView.resume(true);
        proxyView.getView().setVisibility(View.VISIBLE);
        return proxyView;
    }

    public static boolean hasOverlayPermission(Context context) {
        return FloatPermissionUtil.INSTANCE.hasPermission(context);
    }

    /**
     * The enabled state is stored per uid in SdkPreference; a missing or empty uid reads as
     * disabled.
     */
    public boolean isFloaterEnabled() {
        String uid = DLLImplApk.singleton().getProvider().getUid();
        if (uid == null || uid.isEmpty()) {
            return false;
        }
        return SdkPreference.get(uid, false);
    }

    public void setEnabled(boolean enabled) {
        String uid = DLLImplApk.singleton().getProvider().getUid();
        if (uid == null || uid.isEmpty()) {
            return;
        }
        // Only a switch from off to on stamps lastOpenTime and starts the event, so enabling twice
        // records it once.
        if (enabled && !isFloaterEnabled()) {
            lastOpenTime = System.currentTimeMillis();
            Tracker.make("float_window_execute")
                    .put("referrer", DLLRes.getString(Res.string("thee_ope_event_str_fab_switch")));
        }
        SdkPreference.set(uid, enabled);
    }

    /**
     * Replaces the provider's app-state listener: going to the background queues a show with
     * fromOnResume false, and coming to the foreground cancels or undoes it.
     */
    public final void registerAppStateListener(final Activity activity) {
        DLLImplApk.singleton().getProvider().setAppStateListener(new AppStateCallback() {
            public void onAppForeground() {
                AlLog.e("[GT] floater onAppForeground");
                Floater.cancelScheduledShow(Floater.this);
            }

            public void onAppBackground() {
                AlLog.e("[GT] floater onAppBackground");
                Floater.scheduleShow(Floater.this, activity, false);
            }
        });
    }

    public void setExceptionHandler(ExceptionHandler handler) {
        ExceptionHandlerDelegate.setHandler(handler);
    }

    /**
     * Touches are forwarded only once a container exists.
     */
    public void dispatchTouchEvent(MotionEvent motionEvent) {
        if (this.container != null) {
            this.container.dispatchTouch(motionEvent);
        }
    }

    /**
     * Reverses buildProxyView: it removes the float from the container, detaches the view from
     * wherever it now sits, and re-adds it to the saved parent at its saved index only if it is
     * VISIBLE. resume receives false when the user closed the float.
     */
    public final void attachProxyView(ProxyView view) {
        if (this.container != null && view != null) {
            view.pause();
            this.container.removeFloater();
            if (view.getView().getParent() != null) {
                ((ViewGroup) view.getView().getParent()).removeView(view.getView());
            }
            if (view.getView().getVisibility() == View.VISIBLE) {
                this.parent.addView(view.getView(), this.childIndex);
            }
            view.resume(!closed);
        }
    }

    public final void scheduleShowDelayed(Activity activity, boolean fromOnResume) {
        // API lower than 24 has no multi-window mode
        if (Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode()) {
            return;
        }

        // Queues at most one show, and only when none is scheduled, the floater is enabled for
        // this uid, overlay permission is granted and config.switched is true.
        if (!this.scheduled && isFloaterEnabled() && FloatPermissionUtil.INSTANCE.hasPermission(activity) && this.config.switched) {
            this.scheduled = true;
            this.starting = true;
            Message msg = Message.obtain(this.handler, MSG_SHOW);
            msg.obj = fromOnResume;
            this.handler.sendMessageDelayed(msg, SHOW_DELAY_MS);
        }
    }


    public final void restartActivity(final Activity activity) {
        // Starts the activity's own class with FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an
        // existing instance forward instead of creating another.
        Intent intent = new Intent(activity, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Posts the next attempt 1000 ms later, with the counter raised by one.
     */
    public final void postRetryBringTask(Context context, ActivityManager activityManager, ActivityManager.RunningTaskInfo runningTaskInfo, int i) {
        this.handler.postDelayed(() -> retryBringTaskToFront(i + 1, context, activityManager, runningTaskInfo), 1000);
    }

    public final void retryBringTaskToFront(int i, Context context, ActivityManager activityManager, ActivityManager.RunningTaskInfo runningTaskInfo) {
        // Trace from the first call with i = 0: attempts run with i = 1 through 5, about one per
        // second, and the one with i = 6 stops. Any attempt ends the chain once the app is in the
        // foreground.
        if (i <= 5 && !isAppInForeground(context)) {
            activityManager.moveTaskToFront(runningTaskInfo.id, 0);
            postRetryBringTask(context, activityManager, runningTaskInfo, i);
        }
    }

    /**
     * True when a running process with this app's process name has IMPORTANCE_FOREGROUND; a null
     * process list is logged and counts as not in the foreground.
     */
    public final boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (runningAppProcessInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfoList) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(context.getApplicationInfo().processName)) {
                    return true;
                }
            }
        } else {
            AlLog.e("[GT] floater runningAppProcessInfoList is null");
        }

        return false;
    }

    /**
     * Removes every pending show, hide and retry from the handler and forgets the saved parent.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        parent = null;
    }
}
