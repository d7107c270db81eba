package com.mivaria.operate.support.xbus;

/**
 * Called on the thread chosen by the subscription's ThreadMode. cancelEventDelivery only takes
 * effect from POSTING subscribers.
 */
public interface Subscriber {
    /**
     * 实现该方法，响应事件
     *
     * @param event XEvent
     */
    void onEvent(XEvent event);
}
