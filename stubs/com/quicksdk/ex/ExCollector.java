/*
 * Stand-in for the QuickSDK channel host (not served by any registry): its error collector. Errors are
 * logged and kept, newest last, up to MAX_ERRORS.
 */
package com.quicksdk.ex;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExCollector {

    public static final int MAX_ERRORS = 50;

    static final List<String> errors = new ArrayList<>();

    public static void reportError(Throwable e, ExNode node) {
        String text = node + ": " + e;
        Log.e(ExUtils.TAG, text, e);
        synchronized (errors) {
            if (errors.size() >= MAX_ERRORS) {
                errors.remove(0);
            }
            errors.add(text);
        }
    }
}
