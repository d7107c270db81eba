package com.mivaria.operate.account.silent;

import android.os.Environment;
import android.text.TextUtils;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkProperties;

import java.io.File;
import java.util.Properties;

/**
 * Login data kept on shared storage for the storage (silent) login: the SDK's own file, which every game with this
 * SDK reads and writes, and the platform app's file, which is only read. Values are kept as given (the callers
 * encode them with XBoxUtils). After the server refused the stored data (setInvalid(true)), the SDK file reads as
 * empty until a new login saves again.
 */
public class StorageLoginSupport {

    public static final int SDK_STORAGE = 1;
    public static final int PLATFORM_STORAGE = 2;

    public static final String KEY_LOGIN_CLIENT = "login_client";
    public static final String KEY_INVALID = "login_invalid";

    /**
     * Both paths are relative to the external storage root.
     */
    public static final String SDK_STORAGE_PATH = ".thee/operate/login.properties";
    public static final String PLATFORM_STORAGE_PATH = ".brinonix/vending/login.properties";

    public static File storageFile(int storage) {
        return new File(Environment.getExternalStorageDirectory(),
                storage == PLATFORM_STORAGE ? PLATFORM_STORAGE_PATH : SDK_STORAGE_PATH);
    }

    /**
     * Saves into the SDK file and clears the invalid mark; the file is made readable and writable by other apps.
     */
    public boolean save(String key, String value) {
        File file = storageFile(SDK_STORAGE);
        Properties properties = SdkProperties.load(file);
        // Properties rejects null values, so null is stored as "".
        properties.setProperty(key, value != null ? value : "");
        // A new save makes the data readable again after a refusal.
        properties.remove(KEY_INVALID);
        boolean stored = SdkProperties.store(file, properties);
        // After the store, so the newly written file is opened to the other games that share it.
        SdkFileIO.chmod(file);
        AlLog.v("save storage login: %s", stored);
        return stored;
    }

    public boolean setInvalid(boolean invalid) {
        File file = storageFile(SDK_STORAGE);
        Properties properties = SdkProperties.load(file);
        if (invalid) {
            properties.setProperty(KEY_INVALID, "true");
        } else {
            properties.remove(KEY_INVALID);
        }
        // Unlike save, the file's permissions are left as they are.
        return SdkProperties.store(file, properties);
    }

    /**
     * Answers the stored login data of the given storage as the result's message (and data): success with the value,
     * or failure with "" when there is none, or when the SDK file is marked invalid.
     */
    public void readAccount(int storage, AlListener<String> listener) {
        Properties properties = SdkProperties.load(storageFile(storage));
        String value = properties.getProperty(KEY_LOGIN_CLIENT, "");
        // The invalid mark is only honoured for the SDK file; the platform file's mark is ignored.
        if (storage == SDK_STORAGE && "true".equals(properties.getProperty(KEY_INVALID))) {
            value = "";
        }
        boolean found = !TextUtils.isEmpty(value);
        // Code 0 with the value, or code 1 with ""; the value is both message and data.
        listener.onFinished(new AlResult<>(found ? 0 : 1, found, value, value));
    }
}
