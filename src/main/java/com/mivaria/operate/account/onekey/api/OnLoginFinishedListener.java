/*
 * Callback for quickLogin with a status code, message and User; QuickLogin treats code 0 as
 * success.
 */
package com.mivaria.operate.account.onekey.api;

public interface OnLoginFinishedListener {
    void onLoginFinished(long code, String message, User user);
}
