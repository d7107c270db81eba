/*
 * Pooled node carrying one event and its subscription, linked through next inside a
 * PendingPostQueue. obtain takes the most recently recycled node and overwrites its fields,
 * allocating only when the pool is empty. recycle clears the node and returns it to the pool,
 * which keeps at most 10000. Callers must read event and subscription before recycling, as
 * XBus.deliverPending does.
 */
package com.mivaria.operate.support.xbus;

import java.util.ArrayList;
import java.util.List;

/**
 * PendingPosts as a source of objects: to reduce GC (young generation collections).
 *
 */
final class PendingPost {
    public final static List<PendingPost> pool = new ArrayList<>();

    public XEvent event;
    public Subscription subscription;
    public PendingPost next;

    public PendingPost(XEvent event, Subscription subscription) {
        this.event = event;
        this.subscription = subscription;
    }

    public static PendingPost obtain(Subscription subscription, XEvent event) {
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                // Taking the last element avoids shifting the ArrayList.
                PendingPost pendingPost = pool.remove(size - 1);
                pendingPost.event = event;
                pendingPost.subscription = subscription;
                pendingPost.next = null;
                return pendingPost;
            }
        }
        return new PendingPost(event, subscription);
    }

    public static void recycle(PendingPost pendingPost) {
        pendingPost.event = null;
        pendingPost.subscription = null;
        pendingPost.next = null;
        synchronized (pool) {
            // Don't let the pool grow indefinitely
            if (pool.size() < 10000) {
                pool.add(pendingPost);
            }
        }
    }
}
