/*
 * Delivers posts on a Looper's thread through a single pending Handler message. post enqueues and
 * sends a message only when none is scheduled. handleMessage drains the queue until it is empty or
 * until maxMillis have passed, then sends itself another message so that other work on that looper
 * can run. scheduled is read and written only under this poster's lock.
 */
package com.mivaria.operate.support.xbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.mivaria.operate.support.AlLog;

/**
 * Handler Poster
 */
class HandlerPoster extends Handler implements Poster {

    public final int maxMillis;
    public final PendingPostQueue queue;
    public boolean scheduled;

    public HandlerPoster(Looper looper, int maxMillis) {
        super(looper);
        this.maxMillis = maxMillis;
        queue = new PendingPostQueue();
    }

    @Override
    public void post(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!scheduled) {
                scheduled = true;
                // The message carries nothing; handleMessage ignores it and works only from the
                // queue.
                if (!sendMessage(obtainMessage())) {
                    Log.e(BuildConfig.TAG, "Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        try {
            long started = SystemClock.uptimeMillis();
            while (true) {
                // after maxMillis, send another handler message
                PendingPost pendingPost = queue.poll();
                if (pendingPost == null) {
                    synchronized (this) {
                        // Check again, this time in sync
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            scheduled = false;
                            rescheduled = true;
                            return;
                        }
                    }
                }
                XBus.singleton().deliverPending(pendingPost);
                // Example with maxMillis 10, as XBus uses for the main looper: three deliveries of
                // 4 ms each reach 12 ms, so the loop stops after the third and leaves the rest to
                // a new message.
                if (SystemClock.uptimeMillis() - started >= maxMillis) {
                    if (!sendMessage(obtainMessage())) {
                        AlLog.e(BuildConfig.TAG, "Could not send handler message");
                    }
                    // scheduled stays true because a message is already queued, so new posts need
                    // not send another.
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            // scheduled is cleared under the lock above after draining, and here after an
            // exception, so the next post sends a fresh message.
            if (!rescheduled) {
                synchronized (this) {
                    scheduled = false;
                }
            }
        }
    }
}
