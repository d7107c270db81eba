package com.mivaria.operate.support.xbus;

/**
 * 线程模型
 *
 * 该模型用于决定使用什么线程来响应事件的订阅
 *
 */
public enum ThreadMode {

    /**
     * POST/发送线程
     *
     * <b>注意:{@link ThreadMode#POSTING}</b>。
     * 无需涉及调度程序，因此这是最低的开销。因此，如果接收事件的线程是未知的/动态变化的，
     * 并且在用UI时不要花费太多的时间。否则，最好选择其他模式。
     *
     * @see XBus#post(XEvent) and XBus#postStickyEvent(XEvent)
     */
    POSTING,

    /**
     * {@link XBus#mainPoster}
     * 处理事件将在android的UI线程上进行
     *
     * <b>警告: </b> 保证迅速返回(小于数ms)，以便不阻塞主线程
     */
    MAIN,

    /**
     * 有序的处理器
     *
     * @see XBus#mainPoster
     *
     * 和{@link ThreadMode#MAIN}的区别在于，
     * 即使在主线程上提交，事件也总是经由mainPoster按顺序派发。
     */
    MAIN_ORDERED,

    /**
     * 后台线程{@link XBus#backgroundPoster}
     *
     * <b>注意:{@link ThreadMode#BACKGROUND}</b>:
     * 如果提交的线程不是主线程，那么事件处理程序将在该线程中执行;
     * 如果提交线程是主线程，系统将尝试在一个单独的线程中处理事件。
     */
    BACKGROUND,

    /**
     * 异步线程
     *
     * @see XBus#asyncPoster
     *
     * 和{@link ThreadMode#POSTING}的区别在于，
     * 提交的事件将在单独的线程中处理，是一个独立于其他事件线程。
     *
     * <b>警告: </b> 保证调度，因此不会在主线程中调用。
     */
    ASYNC,

}
