/*
 * Delivers each post on the XBus executor. Every post enqueues one PendingPost and submits one
 * run, and each run delivers just the head of the queue, so runs and posts pair up while runs may
 * overlap.
 */
package com.mivaria.operate.support.xbus;

import com.mivaria.operate.support.AlLog;

/**
 * 异步POSTER
 */
class AsyncPoster implements Runnable, Poster {

    public final PendingPostQueue queue;

    public AsyncPoster() {
        queue = new PendingPostQueue();
    }

    @Override
    public void post(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        queue.enqueue(pendingPost);
        XBus.singleton().executor.execute(this);
    }

    @Override
    public void run() {
        PendingPost pendingPost = queue.poll();
        if (pendingPost == null) {
            AlLog.v("No pending post available");
            return;
        }
        XBus.singleton().deliverPending(pendingPost);
    }
}
