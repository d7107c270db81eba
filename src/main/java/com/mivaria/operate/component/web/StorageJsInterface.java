/*
 * Key-value storage for web pages, with an in-memory layer over the persisted "native_storage"
 * unit. Reads check memory first, then the file. Only the three-argument setItem writes through to
 * disk.
 */
package com.mivaria.operate.component.web;

import android.webkit.JavascriptInterface;

import com.mivaria.operate.support.persist.SdkProperties;

import java.util.Properties;

public class StorageJsInterface {
    /**
     * Name the page uses to reach this object.
     */
    public final static String exposedName = "storageNativeApi";

    private static final String persistUnitName = "native_storage";

    private final Properties memoryProps;
    private final SdkProperties fileProps;

    public StorageJsInterface() {
        this.memoryProps = new Properties();
        this.fileProps = SdkProperties.fromUnit(persistUnitName);
    }

    @JavascriptInterface
    public String getItem(String key) {
        if (memoryProps.containsKey(key)) {
            Object obj = memoryProps.get(key);
            if (obj != null) {
                return String.valueOf(obj);
            }
        }

        // Falls back to the persisted value and returns "" when the key exists nowhere.
        return fileProps.get(key, "");
    }

    @JavascriptInterface
    public void removeItem(String key) {
        // Clears memory only, so a persisted value for the key is returned again by getItem.
        memoryProps.remove(key);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        memoryProps.put(key, value);
    }

    @JavascriptInterface
    public void setItem(String key, String value, boolean persistNow) {
        // Writes memory and disk and applies at once, whatever persistNow holds.
        memoryProps.put(key, value);
        fileProps.put(key, value);
        fileProps.apply();
    }

}
