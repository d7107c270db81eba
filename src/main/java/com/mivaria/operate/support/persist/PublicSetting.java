package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivaria.operate.support.AlContext;

import java.util.Set;

/**
 * Settings shared with code that runs before the SDK is initialised (engine pre-hooks), kept in
 * the app's default SharedPreferences.
 */
public class PublicSetting {

    /**
     * Remembered so that get and set still work while AlContext has no app context.
     */
    public static Context lastContext;

    public static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores value under key by its type: String, Integer, Long, Float, Boolean or a Set of
     * Strings; other objects are stored as their text.
     */
    public static void set(Context context, String key, Object value) {
        // The application context is kept when there is one, so an Activity is not held on to.
        lastContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        store(preferences(context), key, value);
    }

    @SuppressWarnings("unchecked")
    static void store(SharedPreferences preferences, String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null value removes the key.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set) {
            // The Set must hold only Strings; the cast is not checked.
            editor.putStringSet(key, (Set<String>) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        editor.apply();
    }

    public static void set(String key, Object value) {
        Context context = context();
        // Without any context, the value is silently dropped.
        if (context != null) set(context, key, value);
    }

    /**
     * The stored value when it has the default's type, else the default.
     */
    public static <T> T get(String key, T defValue) {
        Context context = context();
        return context == null ? defValue : typed(preferences(context), key, defValue);
    }

    @SuppressWarnings("unchecked")
    static <T> T typed(SharedPreferences preferences, String key, T defValue) {
        Object value = preferences.getAll().get(key);
        if (value == null) return defValue;
        // A stored Integer read with a Long default gives back the default. With a null default,
        // any stored value is returned unchecked.
        if (defValue != null && !defValue.getClass().isInstance(value)) return defValue;
        return (T) value;
    }

    public static Context context() {
        Context context = AlContext.appContext();
        return context != null ? context : lastContext;
    }
}
