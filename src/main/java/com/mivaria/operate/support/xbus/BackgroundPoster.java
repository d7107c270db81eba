/*
 * Delivers posts from one executor task at a time. post enqueues and starts a task only when
 * scheduled is false, and the running task keeps draining, waiting up to 1000 ms for more posts
 * before it stops. Both post and the final check lock on this poster, so a post that lands after
 * the timed-out wait is either found by the re-poll or sees scheduled false and starts a new task.
 */
package com.mivaria.operate.support.xbus;

import com.mivaria.operate.support.AlLog;

/**
 * 后台POSTER
 *
 * 确保所有提交事件的并发都来自同一个线程
 */
final class BackgroundPoster implements Runnable, Poster {

    public final PendingPostQueue queue;
    public volatile boolean scheduled;

    public BackgroundPoster() {
        queue = new PendingPostQueue();
    }

    @Override
    public void post(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!scheduled) {
                scheduled = true;
                XBus.singleton().executor.execute(this);
            }
        }
    }

    @Override
    public void run() {
        boolean released = false;
        try {
            while (true) {
                PendingPost pendingPost = queue.pollWait(1000);
                if (pendingPost == null) {
                    // double check
                    synchronized (this) {
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            scheduled = false;
                            released = true;
                            return;
                        }
                    }
                }
                XBus.singleton().deliverPending(pendingPost);
            }
        } catch (InterruptedException e) {
            AlLog.v(Thread.currentThread().getName() + " was interrupted", e);
        } finally {
            // After an interrupt or an exception from delivery, scheduled is cleared so the next
            // post starts a new task.
            if (!released) {
                scheduled = false;
            }
        }
    }
}
