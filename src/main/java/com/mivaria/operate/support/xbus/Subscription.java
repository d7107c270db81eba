/*
 * Describes one registration on XBus: the Subscriber to call plus its priority, one-shot snap
 * flag, active flag and thread mode. Each instance takes a new id from AddressLocator when built,
 * so the same subscriber registered twice gets two ids. The fluent setters return this for
 * chaining before register, and XBus.unregister sets active to false so that queued deliveries are
 * skipped.
 */
package com.mivaria.operate.support.xbus;

public class Subscription implements Comparable<Subscription> {

    /**
     * 优先级
     *
     * @see XBus#postToSubscribers(XEvent, XBus.PostingThreadState)
     * @see Subscription#compareTo(Subscription)
     */
    public int priority = -1;

    /**
     * 唯一id
     *
     * @see AddressLocator#allocObjectId()
     */
    public int subscriptionId;

    /**
     * 快照订阅
     *
     * 说明：
     *  快速订阅,即只订阅一次，接受事件后，即刻注销
     */
    public boolean snap;

    /**
     * 订阅者
     */
    public Subscriber subscriber;

    /**
     * 是否处于激活状态
     */
    public boolean active;

    /**
     * 线程模型
     */
    public ThreadMode threadMode = ThreadMode.MAIN;

    public Subscription(Subscriber subscriber) {
        this.subscriber = subscriber;
        // generate subscription id
        this.subscriptionId = AddressLocator.allocObjectId();
        active = true;
    }

    public Subscription priority(int priority) {
        this.priority = priority;
        return this;
    }

    public Subscription snap(boolean snap) {
        this.snap = snap;
        return this;
    }

    public Subscription threadMode(ThreadMode mode) {
        this.threadMode = mode;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Subscription{")
                .append("subscriber=")
                .append(subscriber)
                .append(", id=")
                .append(subscriptionId);
        // The default -1 and other negative priorities are left out of the text.
        if (priority > -1) {
            sb.append(", priority=").append(priority);
        }
        if (snap) {
            sb.append(", snap=").append(snap);
        }
        sb.append(", active=").append(active)
                .append(", threadMode=").append(threadMode)
                .append("}");
        return sb.toString();
    }

    @Override
    public int compareTo(Subscription o) {
        // Sorts higher priority first: priorities 5, -1 and 10 order as 10, 5, -1.
        return -Integer.compare(priority, o.priority);
    }
}
