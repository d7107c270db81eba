package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Small activity and window helpers: toasts, starting activities, hiding the navigation bar and
 * hardware acceleration.
 */
public class ActivityExt {

    /**
     * One handler on the main looper is shared by every post from this class.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows a short toast on the main thread; empty text shows nothing.
     */
    public static void toast(final CharSequence text) {
        if (TextUtils.isEmpty(text)) return;
        // Before the context is set the toast is dropped without a trace.
        final Context context = AlContext.appContext();
        if (context == null) return;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        };
        // A Toast must be shown from a looper thread, so calls from worker threads are posted to
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            mainHandler.post(show);
        }
    }

    public static void toast(int msgRes) {
        toast(Res.getString(msgRes));
    }

    /**
     * Starts the intent from the game activity when there is one, else from the application
     * context as a new task.
     */
    public static boolean start(Intent intent) {
        Activity activity = AlContext.properties().gameActivity();
        if (AlChecker.isActivityValid(activity)) {
            return start(activity, intent);
        }
        // Starting from a non-activity context needs NEW_TASK. The flag is added to the caller's
        // own intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If appContext is null, the call throws inside start and false is returned.
        return start(AlContext.appContext(), intent);
    }

    public static boolean start(Context context, Intent intent) {
        try {
            // Any Throwable, including a missing handler or a denied permission, is logged and
            // turned into false.
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            AlLog.e(e, "start activity failed: %s", intent);
            return false;
        }
    }

    public static void hideVirtualNavigation(Activity activity) {
        if (activity != null) hideVirtualNavigation(activity.getWindow());
    }

    /**
     * Immersive sticky full screen: the navigation and status bars stay hidden until swiped in.
     */
    public static void hideVirtualNavigation(Window window) {
        if (window == null) return;
        View decor = window.getDecorView();
        // The LAYOUT flags keep the content laid out full size, so it does not jump when the bars
        // are swiped in.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void enableHddAccelerate(Activity activity) {
        if (activity != null) enableHddAccelerate(activity.getWindow());
    }

    public static void enableHddAccelerate(Window window) {
        if (window == null) return;
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
}
