package com.mivaria.operate.support.xbus;

/**
 * Poster，用于进行事件的发布。
 *
 */
interface Poster {

    /**
     * @param subscription 订阅者
     * @param event        Post事件
     */
    void post(Subscription subscription, XEvent event);
}
