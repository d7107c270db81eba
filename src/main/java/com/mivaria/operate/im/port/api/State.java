/*
 * Connection states of the IM socket, passed to OnSocketStateListener.
 */
package com.mivaria.operate.im.port.api;

public enum State {
    ERROR, OFFLINE, ONLINE
}
