/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the game's listener for exit.
 */
package com.quicksdk.notifier;

public interface ExitNotifier {

    void onSuccess();

    void onFailed(String message, String trace);
}
