/*
 * Routes events to subscriptions by integer id, with no reflection. register stores a Subscription
 * under its id and appends that id to the list for the tag's event id. post appends the event to
 * the calling thread's queue and, unless that thread is already posting, drains it through
 * dispatchEvent and postToSubscribers, which sorts the live subscriptions by priority and hands
 * each to dispatch. dispatch invokes the subscriber directly or passes it to the main, background
 * or async poster according to its ThreadMode, and the posters call back into deliverPending.
 * Sticky events are kept by id and replayed to later sticky registrations.
 */
package com.mivaria.operate.support.xbus;

import android.os.Looper;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * A lightweight logical event bus.
 * <p>
 * Instead of annotated subscriber methods and reflection, events are matched to subscriptions
 * by a combined event tag (class segment + offset), see {@link XEventTag}.
 * </p>
 */
@SuppressWarnings("unchecked")
public class XBus {
    /**
     * Built when the class is first used, so its constructor needs the main Looper and
     * AlContext.executor() at that point.
     */
    public final static XBus instance = new XBus();

    /**
     * Sticky events, mapping the eventId to XEvent.
     *
     * @see XEvent
     */
    public final Map<Integer, XEvent> events = new ConcurrentHashMap<>();

    /**
     * All subscriptions, mapping the subscriptionId to subscription.
     */
    public final Map<Integer, Subscription> subscriptions = new ConcurrentHashMap<>();

    /**
     * All registered XEvent，mapping eventId to subscription ids.
     */
    public final Map<Integer, List<Integer>> subscriptionIdsByEventId = new ConcurrentHashMap<>();

    /**
     * 线程池，维护该总线的线程调度
     */
    public final Executor executor;

    public final Poster mainPoster;
    public final Poster backgroundPoster;
    public final Poster asyncPoster;

    /**
     * Posting state of each thread.
     *
     * @see PostingThreadState
     */
    public final ThreadLocal<PostingThreadState> postingThreadState;

    public XBus() {
        // Each thread gets its own state on its first get(), so nested posts on one thread share
        // one queue.
        this.postingThreadState = new ThreadLocal<PostingThreadState>() {
            @Override
            public PostingThreadState initialValue() {
                return new PostingThreadState();
            }
        };
        this.executor = AlContext.executor();
        // Main-thread deliveries yield the looper after 10 ms of continuous work.
        mainPoster = new HandlerPoster(Looper.getMainLooper(), 10);
        backgroundPoster = new BackgroundPoster();
        asyncPoster = new AsyncPoster();
    }

    public static XBus singleton() {
        return instance;
    }

    /**
     * Replays only a stored sticky event with this id, choosing the delivery thread from the
     * thread that calls register.
     */
    public final void deliverSticky(int eventId, Subscription subscription) {
        XEvent event = events.get(eventId);
        if (event != null) {
            dispatch(subscription, event, isMainThread());
        }
    }

    public final boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * 如果正在事件的一个对象处理上调用此方法，则一个Event将不再向对象的其他订阅传递
     */
    public void cancelEventDelivery(XEvent event) {
        // Takes effect only from a POSTING subscriber running inside postToSubscribers on this
        // thread, for the exact event instance being handled; postToSubscribers then skips the
        // remaining subscriptions. Any failed check writes false, which also undoes an earlier
        // cancel in the same handler.
        PostingThreadState postingState = postingThreadState.get();
        if (postingState == null) {
            AlLog.e("currentPostingThreadState not exist");
            return;
        }
        boolean cancel = true;
        if (!postingState.posting) {
            AlLog.e("This method may only be called from inside event handling methods on the posting thread");
            cancel = false;
        } else if (event == null) {
            AlLog.e("Event may not be null");
            cancel = false;
        } else if (postingState.event != event) {
            AlLog.e("Only the currently handled event may be aborted");
            cancel = false;
        } else if (postingState.subscription.threadMode != ThreadMode.POSTING) {
            AlLog.e("Event handlers may only abort the incoming event");
            cancel = false;
        }
        postingState.canceled = cancel;
    }

    /**
     * 维护事件队列
     */
    public void post(XEvent event) {
        AlLog.v("[Post] %s", event);
        PostingThreadState postingThreadState = this.postingThreadState.get();
        if (postingThreadState == null) {
            return;
        }
        final List<XEvent> eventQueue = postingThreadState.eventQueue;
        eventQueue.add(event);

        // A post from inside a handler on the same thread only queues the event. The outer loop
        // dispatches it after the current one, so events keep FIFO order without recursion.
        if (postingThreadState.posting) {
            // is posting
            return;
        }
        postingThreadState.isMainThread = isMainThread();
        postingThreadState.posting = true;
        if (postingThreadState.canceled) {
            AlLog.v("Internal error. Abort state was not reset");
            return;
        }
        try {
            while (!eventQueue.isEmpty()) {
                // If dispatchEvent throws, the rest of the events stay queued and are dispatched
                // on this thread's next post.
                this.dispatchEvent(eventQueue.remove(0), postingThreadState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            postingThreadState.posting = false;
            postingThreadState.isMainThread = false;
        }
    }

    /**
     * 截留事件
     *
     * @param event 事件
     */
    public void postStickyEvent(XEvent event) {
        // The tag object itself is marked, so other events or registrations sharing this tag see
        // it as sticky too. A later sticky event with the same id replaces the stored one.
        event.tag.sticky(true);
        synchronized (events) {
            events.put(event.id, event);
        }
        post(event);
    }

    public XBus register(XEventTag tag, Subscriber subscriber) {
        return register(tag, new Subscription(subscriber));
    }

    public XBus registerSnap(XEventTag tag, Subscriber subscriber) {
        return registerSnap(tag, new Subscription(subscriber));
    }

    public void removeStickyEvent(XEvent event) {
        AlLog.v("[Remove sticky event] %s", event);
        synchronized (this) {
            int eventId = event.id;
            // Only the stored event goes; subscribers keep receiving posts of it.
            events.remove(eventId);
        }
    }

    /**
     * 取消事件订阅
     * @param subscribers 订阅者
     */
    public synchronized XBus unregister(Subscriber... subscribers) {
        // Matching is by identity over every subscription, so all of a subscriber's registrations
        // go at once. Ids stay in subscriptionIdsByEventId and are pruned on the next post for
        // that event. Setting active to false makes deliverPending skip posts already queued.
        if(subscribers.length == 0) { return this; }
        for (Map.Entry<Integer, Subscription> entry : subscriptions.entrySet()) {
            Subscription subscription = entry.getValue();
            for (Subscriber subscriber : subscribers) {
                if (subscriber == subscription.subscriber) {
                    int subscriptionId = subscription.subscriptionId;
                    subscription.active = false;
                    subscriptions.remove(subscriptionId);
                    AlLog.v("[Unregister] Remove subscription, id(%d), %s", subscriptionId, subscriber);
                }
            }
        }
        return this;
    }

    /**
     * Returns true when at least one dispatch completed without throwing; a hand-off to a poster
     * counts as handled even though delivery happens later.
     */
    public final boolean postToSubscribers(XEvent event, PostingThreadState postingState) {
        List<Integer> subscriptionIds = subscriptionIdsByEventId.get(event.id);
        if (subscriptionIds == null) { return false; }
        // dispatch here
        List<Subscription> allSubscriptions = new ArrayList<>();
        // copy subscription
        for (Integer subscriptionId : subscriptionIds) {
            Subscription subscription = subscriptions.get(subscriptionId);
            if (subscription != null) {
                allSubscriptions.add(subscription);
            } else {
                AlLog.v("Subscription not exist, but it's id(%s) in SubscriptionsByEid, so remove it", subscriptionId);
                // subscriptionId is an Integer, so this is remove(Object). Unboxing it would remove by index
                // instead.
                subscriptionIds.remove(subscriptionId);
            }
        }
        if (allSubscriptions.isEmpty()) { return false; }
        // Collections.sort is stable, so subscriptions of equal priority keep their registration
        // order.
        Collections.sort(allSubscriptions);
        boolean handle = false;
        for (Subscription subscription : allSubscriptions) {
            postingState.event = event;
            postingState.subscription = subscription;
            boolean aborted = false;
            try {
                dispatch(subscription, event, postingState.isMainThread);
                handle = true;
                // canceled is read only after a dispatch that returned, then reset in finally so
                // that each subscription starts clean.
                aborted = postingState.canceled;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                postingState.event = null;
                postingState.subscription = null;
                postingState.canceled = false;
            }
            if (aborted) { break; }
        }
        return handle;
    }

    public XBus register(XEventTag tag, Subscription subscription) {
        // Example: a tag whose class segment is 1100 with offset 5 files the subscription under
        // event id 1105.
        int eventId = tag.id();
        int subscriptionId = subscription.subscriptionId;
        // The lock keeps the subscription map and the id list in step. Registering the same
        // Subscription twice for one event lists its id twice, so each post reaches it twice.
        synchronized (this) {
            subscriptions.put(subscriptionId, subscription);
            List<Integer> subscriptionIds = subscriptionIdsByEventId.get(eventId);
            if (subscriptionIds != null) {
                subscriptionIds.add(subscriptionId);
            } else {
                CopyOnWriteArrayList<Integer> newSubscriptionIds = new CopyOnWriteArrayList<>();
                newSubscriptionIds.add(subscriptionId);
                subscriptionIdsByEventId.put(eventId, newSubscriptionIds);
            }
            // Whether to replay depends on the registering tag's flag; any delivery that dispatch
            // makes inline then runs the subscriber while this lock is held.
            if (tag.sticky) {
                deliverSticky(eventId, subscription);
            }
        }
        AlLog.v("[Register] XEvent{id=%s} %s, num(XEvent):%s, num(Subscription): %s",
                eventId, subscription, subscriptionIdsByEventId.size(), subscriptions.size());
        return this;
    }

    public XBus registerSnap(XEventTag tag, Subscription subscription) {
        subscription.snap(true);
        return register(tag, subscription);
    }

    public void deliverPending(PendingPost pendingPost) {
        XEvent pendingEvent = pendingPost.event;
        Subscription pendingSubscription = pendingPost.subscription;
        // Fields are copied out first because recycle clears them and the node may be reused by
        // another thread.
        PendingPost.recycle(pendingPost);
        if (pendingSubscription.active) {
            invokeSubscriber(pendingEvent, pendingSubscription);
        }
    }

    public void invokeSubscriber(XEvent event, Subscription subscription) {
        AlLog.v("[Invoke] %s, %s", event, subscription);
        subscription.subscriber.onEvent(event);
        // unregister is called with the subscriber, so a snap delivery removes every subscription
        // of that subscriber, and only if onEvent returned normally.
        if (subscription.snap) {
            // remove it
            unregister(subscription.subscriber);
        }
    }

    public final void dispatchEvent(XEvent currentEvent, PostingThreadState postingState) throws Error {
        /*
         * Now , we add sticky support!
         * A sticky Event must been retained after sent,
         * and publish it to subscription after registered.
         *
         * @see XBus#postStickyEvent(XEvent)
         * @see XBus#removeStickyEvent(XEvent)
         */
        boolean handle = postToSubscribers(currentEvent, postingState);
        // Nothing is retried here; an unhandled event is only logged.
        if (!handle) {
            boolean sticky = currentEvent.tag.sticky;
            if (sticky) {
                AlLog.wtf("Sticky event now mismatch subscriber, " + " " + currentEvent);
            } else {
                AlLog.wtf("No subscribers registered for " + currentEvent);
            }
        }
    }

    public final void dispatch(Subscription subscription, XEvent event, boolean isMainThread) {
        // isMainThread describes the posting thread when post started. Example: a BACKGROUND event
        // posted from the main thread goes to backgroundPoster, but posted from a worker it runs
        // inline; MAIN_ORDERED and ASYNC always go through their posters.
        switch (subscription.threadMode) {
            case POSTING:
                invokeSubscriber(event, subscription);
                break;
            case MAIN:
                if (isMainThread) {
                    invokeSubscriber(event, subscription);
                } else {
                    mainPoster.post(subscription, event);
                }
                break;
            case MAIN_ORDERED:
                mainPoster.post(subscription, event);
                break;
            case BACKGROUND:
                if (isMainThread) {
                    backgroundPoster.post(subscription, event);
                } else {
                    invokeSubscriber(event, subscription);
                }
                break;
            case ASYNC:
                asyncPoster.post(subscription, event);
                break;
            default:
                AlLog.e("Unknown thread mode: " + subscription.threadMode);
                break;
        }
    }

    public final synchronized void dumpState() {
        AlLog.v("======");
        AlLog.v("Subscription set: %s", subscriptions.keySet());
        AlLog.v("SubscriptionByEid: ");
        for (Map.Entry<Integer, List<Integer>> entry : subscriptionIdsByEventId.entrySet()) {
            AlLog.v("\t %s: %s", entry.getKey(), Arrays.toString(entry.getValue().toArray()));
        }
        AlLog.v("======");
    }

    /**
     * Posting state of the current thread.
     *
     */
    public static final class PostingThreadState {
        // for event queue
        public final List<XEvent> eventQueue = new ArrayList<>();
        /**
         * posting is true while this thread drains its queue, canceled is set by
         * cancelEventDelivery, and subscription and event are set only for the duration of each
         * dispatch.
         */
        public boolean posting;
        public boolean canceled;
        public boolean isMainThread;
        public Subscription subscription;
        public XEvent event;
    }
}
