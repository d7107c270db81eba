/*
 * Static helpers over one app-wide SharedPreferences file, fetched again through getPrefs on each
 * call, for reading and writing strings, booleans, ints and longs. Each getter first checks
 * contains, so a missing key yields the caller's default. Each setter opens a new editor and calls
 * apply, which updates the in-memory values at once and writes to disk in the background.
 */
package com.mivaria.operate.im.port.component;

import android.content.SharedPreferences;

import com.mivaria.operate.im.port.model.provider.ImProvider;

import java.util.HashMap;
import java.util.Map;

public class PrefPersist {

    /**
     * The preferences are looked up on every call. The file name is "com_mivaria_im", with the dots
     * turned into underscores, and it is opened in private mode (0).
     */
    public static SharedPreferences getPrefs() {
        String prefName = "com.mivaria.im".replaceAll("\\.","_");

        return ImProvider.getContext().getSharedPreferences(prefName, 0);
    }

    public static String getString(String key) {
        if (getPrefs().contains(key)) {
            return getPrefs().getString(key, null);
        } else {
            return null;
        }
    }

    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        if (getPrefs().contains(key)) {
            // The false fallback is never used because contains was checked first; a key holding a
            // non-boolean value makes getBoolean throw ClassCastException.
            return getPrefs().getBoolean(key, false);
        } else {
            return defaultValue;
        }
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static int getInt(String key, int defaultValue) {
        if (getPrefs().contains(key)) {
            return getPrefs().getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static long getLong(String key, long defaultValue) {
        if (getPrefs().contains(key)) {
            return getPrefs().getLong(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void remove(String key) {
        getPrefs().edit().remove(key).apply();
    }

    public static Map<String, ?> getAll() {
        return getPrefs().getAll();
    }

    /**
     * Writes an empty string instead of removing the key, so contains stays true and getString
     * returns "" rather than the caller's default.
     */
    public static void clearValue(String key) {
        putString(key, "");
    }

    /**
     * Each entry goes through its own editor and apply, so the map is not stored as one atomic
     * commit.
     */
    public static void putAll(HashMap<String, String> map) {
        for (String key : map.keySet()) {
            putString(key, map.get(key));
        }
    }
}
