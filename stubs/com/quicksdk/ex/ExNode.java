/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the step of the channel flow that
 * an error is reported for.
 */
package com.quicksdk.ex;

public enum ExNode {
    INIT, LOGIN, LOGOUT, PAY, EXIT
}
