/*
 * Keeps one static priority queue per UI class name and decides which entry is shown by posting
 * XBus events that carry the entry's tag and status. enqueue activates a new entry when the queue
 * is empty or when it outranks the current head, which is then finished and dropped. Otherwise the
 * new entry waits in the queue. dequeue removes an entry and, if it was the head, activates the
 * next head. compareTo sets the order: higher priority first, then earlier timestamp.
 */
package com.mivaria.operate.support.xbus.toolbox;

import com.mivaria.operate.support.xbus.XBus;
import com.mivaria.operate.support.xbus.XEvent;
import com.mivaria.operate.support.xbus.XEventTag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

public class XState implements Comparable<XState> {

    public static final int STATE_IDLE = 0;
    public static final int STATE_SHOWING = 1;
    public static final int STATE_DISMISSED = 2;

    public final Class<? extends StatefulUI> clazz;
    public final XEventTag tag;

    public int status;
    public long timestamp;

    public final int priority;

    /**
     * Shared by all instances and keyed by class name. The constructor creates the queue for its
     * class, so queue() returns non-null for any class that has built an instance.
     */
    public final static Map<String, Queue<XState>> QUEUES = new HashMap<String, Queue<XState>>();

    public XState(Class<? extends StatefulUI> clazz, int tag, int priority) {
        this.tag = new XEventTag(clazz, tag);
        this.clazz = clazz;
        this.priority = priority;

        // Initialize queues
        final String name = clazz.getName();
        if (!QUEUES.containsKey(name)) {
            QUEUES.put(name, new PriorityQueue<XState>());
        }
    }

    public void clearAll() {
        Queue<XState> queue = queue();
        if (!queue.isEmpty()) {
            queue.clear();
        }
    }

    public void enqueue() {
        this.status = STATE_IDLE;
        this.timestamp = System.currentTimeMillis();

        Queue<XState> queue = queue();
        if (queue.isEmpty()) {
            queue.offer(this);
            activate();
        } else {// Compare by priority
            XState head = queue.peek();
            if (head != null && this.id() != head.id()) {// Ignore self-enqueue
                // Only a strictly higher priority preempts the head. For example, with a head of
                // priority 1, a new entry of priority 1 waits in the queue, while one of priority
                // 2 finishes the head and shows.
                if (this.priority > head.priority) {
                    XState poll = queue.poll();
                    if (poll != null) {
                        poll.finish();
                    }

                    queue.offer(this);
                    activate();
                } else {
                    queue.offer(this);
                }
            }
        }
    }

    public final void activate() {
        this.status = STATE_SHOWING;
        // event() builds a new Evt whose what() is this status, which StatefulUI's subscriber
        // switches on.
        XBus.singleton().post(event());
    }

    public final void finish() {
        this.status = STATE_DISMISSED;
        XBus.singleton().post(event());
    }

    public void dequeue() {
        Queue<XState> queue = queue();
        if (!queue.isEmpty()) {
            XState head = queue.peek();
            if (head != null && head.id() == id()) {
                XState poll = queue.poll();
                if (poll != null) {
                    head = queue.peek();
                    if (head != null) {
                        head.activate();
                    }
                }
            } else {
                // The entry is not at the head, so it is removed silently and nothing is
                // activated. Every queued entry with the same id is removed, not just the first
                // one.
                Iterator<XState> it = queue.iterator();
                while (it.hasNext()) {
                    if (it.next().id() == id()) {
                        it.remove();
                    }
                }
            }
        }
    }

    public final Queue<XState> queue() {
        return QUEUES.get(clazz.getName());
    }

    public final XEvent event() {
        XEvent event = new Evt(tag);
        event.what(this.status);

        return event;
    }

    public int id() {
        return this.tag.id();
    }

    public static class Evt extends XEvent {
        public Evt(XEventTag tag) {
            super(tag);
        }
    }

    @Override
    public int compareTo(XState o) {
        int reverse = 0; // Assume same.

        if (this.priority != o.priority) {
            // NOTE: compare revers, make large priority value first.
            reverse = o.priority - this.priority;
        } else {
            // compare timestamp, the earlier one will be sorted ahead.
            reverse = -Long.compare(o.timestamp, this.timestamp);
        }

        return reverse;
    }
}
