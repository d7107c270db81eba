/*
 * Callback for init and checkSupport with a status code and message.
 */
package com.mivaria.operate.account.onekey.api;

public interface OnResultListener {
    void onResult(long code, String message);
}
