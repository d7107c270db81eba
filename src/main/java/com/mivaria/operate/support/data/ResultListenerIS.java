package com.mivaria.operate.support.data;

/**
 * Listener of an int code (0 for success) and a message.
 */
public interface ResultListenerIS {
    /**
     * Any code other than 0 is a failure, and msg says why.
     */
    void onResult(int code, String msg);
}
