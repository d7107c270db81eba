package com.mivaria.operate.im.port.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.mivaria.operate.im.port.model.provider.ImProvider;

import java.util.Map;
import java.util.Set;

/**
 * Wraps one SharedPreferences file. Most writes are synchronized on this instance, and each write
 * is a separate apply().
 */
public class SimplePref {

    public final SharedPreferences prefs;

    /**
     * The name is appended with no separator, so "multi_pref_select_ns_g" opens the file
     * "com_mivaria_immulti_pref_select_ns_g".
     */
    public SimplePref(String name) {
        String prefName = "com.mivaria.im".replaceAll("\\.","_") + name;
        Context context = ImProvider.getContext();
        this.prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Get a String object by key.
     *
     * @param k String key.
     * @return String value when key is exists in pref, otherwise null.
     */
    public final String getString(String k) {
        // Missing keys yield null, and a key stored with another type throws ClassCastException.
        if (prefs.contains(k)) {
            return prefs.getString(k, null);
        } else {
            return null;
        }
    }

    /**
     * Get a String object by key.
     *
     * @param k String key.
     * @param d Default value.
     * @return String value when key is exists in pref, otherwise default value.
     */
    public String getString(String k, String d) {
        String v = getString(k);
        if (v != null) {
            return v;
        } else {
            return d;
        }
    }

    /**
     * Get a boolean object by key.
     *
     * @param k String key.
     * @param d Default value.
     * @return Boolean value when key is exists in pref, otherwise default value.
     */
    public boolean getBoolean(String k, boolean d) {
        if (prefs.contains(k)) {
            // The false fallback never applies, because contains() has already ensured the key
            // exists.
            return prefs.getBoolean(k, false);
        } else {
            return d;
        }
    }

    /**
     * Get an int object by key.
     *
     * @param k String key.
     * @param d Default value.
     * @return Int value when key is exists in pref, otherwise default value.
     */
    public int getInt(String k, int d) {
        if (prefs.contains(k)) {
            return prefs.getInt(k, d);
        } else {
            return d;
        }
    }

    /**
     * Get a long object by key.
     *
     * @param k String key.
     * @param d Default value.
     * @return Long value when key is exists in pref, otherwise default value.
     */
    public long getLong(String k, long d) {
        if (prefs.contains(k)) {
            return prefs.getLong(k, d);
        } else {
            return d;
        }
    }

    /**
     * Get a float object by key.
     *
     * @param k String key.
     * @param d Default value.
     * @return Float value when key is exists in pref, otherwise default value.
     */
    public float getFloat(String k, float d) {
        if (prefs.contains(k)) {
            return prefs.getFloat(k, d);
        } else {
            return d;
        }
    }

    /**
     * Get a double object by key.
     *
     * @param k String key.
     * @param d Default value.
     * @return Double value when key is exists in pref, otherwise default value.
     */
    public double getDouble(String k, double d) {
        if (prefs.contains(k)) {
            // Doubles are stored as strings by putDouble, which keeps full precision. A key
            // written by putFloat throws ClassCastException, and a non-numeric string throws
            // NumberFormatException.
            String v = prefs.getString(k, String.valueOf(d));
            return Double.parseDouble(v);
        } else {
            return d;
        }
    }

    /**
     * Get a StringSet object by key.
     *
     * @param k String key.
     * @param d Default value.
     * @return StringSet value when key is exists in pref, otherwise default value.
     */
    public synchronized Set<String> getStringSet(String k, Set<String> d) {
        Set<String> v;
        if (prefs.contains(k)) {
            // Change the returned set only by passing a new set to putStringSet, not in place.
            v = prefs.getStringSet(k, d);
        } else {
            v = d;
        }

        return v;
    }

    /**
     * Put a String object into pref.
     *
     * @param k String key.
     * @param v String value.
     */
    public synchronized void putString(String k, String v) {
        // apply() updates memory at once and writes to disk in the background. A read right after
        // sees the new value, but the disk write can still be pending if the process dies.
        Editor editor = prefs.edit();
        editor.putString(k, v);
        editor.apply();
    }

    /**
     * Put a boolean object into pref.
     *
     * @param k String key.
     * @param v boolean value.
     */
    public synchronized void putBoolean(String k, boolean v) {
        Editor editor = prefs.edit();
        editor.putBoolean(k, v);
        editor.apply();
    }

    /**
     * Put a int object into pref.
     *
     * @param k String key.
     * @param v int value.
     */
    public synchronized void putInt(String k, int v) {
        Editor editor = prefs.edit();
        editor.putInt(k, v);
        editor.apply();
    }

    /**
     * Put a long object into pref.
     *
     * @param k String key.
     * @param v long value.
     */
    public synchronized void putLong(String k, long v) {
        Editor editor = prefs.edit();
        editor.putLong(k, v);
        editor.apply();
    }

    /**
     * Put a float object into pref.
     *
     * @param k String key.
     * @param v float value.
     */
    public void putFloat(String k, float v) {
        Editor editor = prefs.edit();
        editor.putFloat(k, v);
        editor.apply();
    }

    /**
     * Put a double object into pref.
     *
     * @param k String key.
     * @param v double value.
     */
    public synchronized void putDouble(String k, double v) {
        Editor editor = prefs.edit();
        // The value is stored via String.valueOf so getDouble can parse it back exactly; 0.1 is
        // stored as "0.1".
        editor.putString(k, String.valueOf(v));
        editor.apply();
    }

    /**
     * Put a String Set into pref.
     *
     * @param k String key.
     * @param v StringSet value.
     */
    public synchronized void putStringSet(String k, Set<String> v) {
        Editor editor = prefs.edit();
        editor.putStringSet(k, v);
        editor.apply();
    }

    /**
     * Query all preferences.
     *
     * @return a map.
     */
    public Map<String, ?> getAll() {
        // Double values appear here in their String form.
        return prefs.getAll();
    }

    public synchronized void remove(String key) {
        // Removing a key makes every getter return its default again.
        prefs.edit().remove(key).apply();
    }
}
