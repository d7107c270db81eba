/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the game's listener for logout.
 */
package com.quicksdk.notifier;

public interface LogoutNotifier {

    void onSuccess();

    void onFailed(String message, String trace);
}
