/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the adapter for channel init,
 * exit and version queries.
 */
package com.quicksdk.apiadapter;

import android.app.Activity;

public interface ISdkAdapter {

    void init(Activity activity);

    void exit(Activity activity);

    boolean isShowExitDialog();

    String getSdkSubVersion();

    String getChannelSdkVersion();

    void checkUpdate(Activity activity);
}
