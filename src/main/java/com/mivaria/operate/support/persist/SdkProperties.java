package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties files: static load/store of any file, and named units kept in the SDK's main
 * directory whose changes are written by {@link #apply()}.
 */
public class SdkProperties {

    public final File file;
    public final Properties properties;

    public SdkProperties(File file) {
        this.file = file;
        this.properties = load(file);
    }

    /**
     * The unit "name", stored as name.properties in the main directory.
     */
    public static SdkProperties fromUnit(String name) {
        return new SdkProperties(new File(AlContext.options().mainDir(), name + ".properties"));
    }

    public String get(String key, String defValue) {
        return properties.getProperty(key, defValue);
    }

    public SdkProperties put(String key, String value) {
        if (value == null) properties.remove(key);
        else properties.setProperty(key, value);
        return this;
    }

    public SdkProperties remove(String key) {
        properties.remove(key);
        return this;
    }

    public boolean apply() {
        return store(file, properties);
    }

    /**
     * The file's properties; empty when it is missing or unreadable.
     */
    public static Properties load(File file) {
        Properties properties = new Properties();
        if (file == null || !file.isFile()) return properties;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            AlLog.e(e, "load properties failed: %s", file);
        } finally {
            SdkFileIO.close(in);
        }
        return properties;
    }

    public static boolean store(File file, Properties properties) {
        if (!SdkFileIO.touchIfNeed(file)) return false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            properties.store(out, null);
            return true;
        } catch (IOException e) {
            AlLog.e(e, "store properties failed: %s", file);
            return false;
        } finally {
            SdkFileIO.close(out);
        }
    }
}
