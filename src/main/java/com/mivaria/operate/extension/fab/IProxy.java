/*
 * Lifecycle of a floating ball proxy: create, destroy and listener hookup.
 */
package com.mivaria.operate.extension.fab;

interface IProxy {

    void create();

    void destroy();

    void setListener(AssistBall.OnAssistBallEventListener listener);
}
