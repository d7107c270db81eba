/*
 * Static int store kept in the private preferences file sdk_anti_module. Each method first fetches
 * that file through the app context, and when no context is available reads return 0 and writes
 * are skipped.
 */
package com.mivaria.operate.anti;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

final class AntiSharedPreferences {

    public AntiSharedPreferences() {
    }

    public static int getInt(String key) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) return 0;
        return prefs.getInt(key, 0);
    }

    public static SharedPreferences getPreferences() {
        Context context = AlContext.appContext();
        if (context == null) return null;
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    /**
     * Adds delta to the stored value, counting a missing key as 0: a stored 2 plus a delta of 3
     * saves 5. apply() writes asynchronously.
     */
    public static void addInt(String key, int delta) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) return;
        int value = prefs.getInt(key, 0);
        prefs.edit().putInt(key, value + delta).apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) return;
        prefs.edit().putInt(key, value).apply();
    }

    public static void clearAll() {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) return;
        prefs.edit().clear().apply();
    }
}
