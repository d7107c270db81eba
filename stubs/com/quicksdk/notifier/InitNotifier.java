/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the game's listener for channel init.
 */
package com.quicksdk.notifier;

public interface InitNotifier {

    void onSuccess();

    void onFailed(String message, String trace);
}
