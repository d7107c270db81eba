package com.mivaria.operate.im.port.component;

import android.os.Handler;
import android.os.Looper;

/**
 * Timer.
 * <br />
 * Runs tasks on the main thread.
 */
public final class ImTimer {
    public final Handler handler;

    public ImTimer() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Schedule timer event at interval.
     *
     * @param task     Task.
     * @param interval Interval; when <= 0 the task is posted once.
     */
    public void schedule(final Runnable task, final long interval) {
        // A non-positive interval posts the task once, with no repeat.
        if (interval <= 0) {
            handler.postDelayed(task, interval);
            return;
        }

        // The next run is queued only after the task returns, so runs never overlap. If the task
        // throws, the repetition stops.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
                schedule(task, interval);
            }
        }, interval);
    }

    public void cancelAll() {
        handler.removeCallbacksAndMessages(null);
    }
}
