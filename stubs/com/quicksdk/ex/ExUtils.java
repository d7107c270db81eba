/*
 * Stand-in for the QuickSDK channel host (not served by any registry): its helper that logs a throwable.
 */
package com.quicksdk.ex;

import android.util.Log;

public class ExUtils {

    public static final String TAG = "quicksdk";

    public static void printThrowableInfo(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
