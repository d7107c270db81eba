package com.mivaria.operate.initialize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mivaria.operate.dll.CocosJs.CocosEnginePreHook;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.PublicSetting;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The server environment the SDK talks to. {@link #loadExternalProperties(Context)} reads
 * {@code <external files dir>/sdk_ext.properties}, the setting that points the SDK at another
 * server than the built-in one, into PublicSetting, through dll/CocosJs/CocosEnginePreHook's
 * initExtSetting and under its keys; ApiProvider builds its URLs from them. Keys:
 * <pre>
 * sdk_api_domain      origin of the API server, e.g. http://127.0.0.1:8080
 * sdk_api_version     API version in the paths, e.g. 1.0
 * sdk_api_env         0 online, 1 ot, 2 test, 3 develop (int)
 * sdk_api_public_key  PEM/Base64 RSA public key that the conf-tok token is checked with and the IM auth encrypts to
 * fcm_environment_key, im_api_env (int), sdk_username_login (1 = on), key_dll_strategy
 * </pre>
 * Keys missing from the file leave earlier values as they are; with no file the code's own
 * domains stand.
 */
public class ServerApiEnv {

    public static final String KEY_SDK_API_PUBLIC_KEY = "sdk_api_public_key";

    public static final String HEADER_ENV = "X-Env";

    /**
     * Reads the file's settings through CocosEnginePreHook.initExtSetting, which the engine pre-hooks also call, and
     * adds the one it doesn't read: the public key.
     *
     * @return whether the file was there and read
     */
    public static boolean loadExternalProperties(Context context) {
        // The file name comes from CocosEnginePreHook, so this check and initExtSetting look at
        // the same file.
        File file = new File(context.getExternalFilesDir(null), CocosEnginePreHook.EXT_PROPERTIES_FILE);
        if (!file.isFile()) {
            return false;
        }
        // initExtSetting reads the other keys first. This method reads the file again only to pick
        // up the public key.
        CocosEnginePreHook.initExtSetting(context);
        try (FileInputStream in = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.load(in);
            String publicKey = properties.getProperty(KEY_SDK_API_PUBLIC_KEY);
            // A missing or empty key leaves any stored key as it is. Trimming drops a stray
            // trailing newline or space.
            if (!TextUtils.isEmpty(publicKey)) {
                PublicSetting.set(context, KEY_SDK_API_PUBLIC_KEY, publicKey.trim());
            }
            AlLog.v("external properties loaded: %s", properties.stringPropertyNames());
            return true;
        } catch (Exception e) {
            AlLog.e(e, "load external properties failed: %s", e.getMessage());
            return false;
        }
    }

    /**
     * The RSA public key the conf-tok token is decoded with (and the IM auth's session key encrypted with): the one
     * the external properties name, else {@code defaultKey}.
     */
    public static String publicKey(String defaultKey) {
        // An empty stored value counts as unset and gives the caller's default.
        String key = PublicSetting.get(KEY_SDK_API_PUBLIC_KEY, "");
        return TextUtils.isEmpty(key) ? defaultKey : key;
    }

    /**
     * The app's own part of the User-Agent, e.g. "com.example.game/1.2.0 (120) operate".
     */
    public static String getUserAgent(Context context) {
        String packageName = context.getPackageName();
        String versionName = "";
        long versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // A null versionName prints as "null". If the package info cannot be read, the result
            // looks like "com.example.game/ (0) operate".
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.e(e, "no package info for %s", packageName);
        }
        return String.format(Locale.US, "%s/%s (%d) operate", packageName, versionName, versionCode);
    }

    /**
     * Headers every request carries: the environment, when it is not online.
     */
    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        // The raw map is read so that a value of another type is skipped; getInt would throw
        // ClassCastException on a stored String.
        Object env = PublicSetting.preferences(context).getAll().get(CocosEnginePreHook.KEY_SDK_API_ENV);
        // Online (0) or an absent value sends no header; for example, 2 sends "X-Env: 2".
        if (env instanceof Integer && (Integer) env != 0) {
            headers.put(HEADER_ENV, String.valueOf(env));
        }
        return headers;
    }
}
