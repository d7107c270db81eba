package com.mivaria.operate.dll.CocosJs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bytedance.shadowhook.ShadowHook;
import com.mivaria.operate.dll.DLLJni;
import com.mivaria.operate.dll.WebClient.HttpTool;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.PublicSetting;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CocosEnginePreHook {
    public static final String KEY_DLL_STRATEGY = "key_dll_strategy";
    public static final String KEY_SDK_USERNAME_LOGIN = "sdk_username_login";
    public static final String KEY_IM_API_ENV = "im_api_env";
    public static final String KEY_FCM_ENVIRONMENT = "fcm_environment_key";
    public static final String KEY_SDK_API_ENV = "sdk_api_env";
    public static final String EXT_PROPERTIES_FILE = "sdk_ext.properties";
    public static final String KEY_SDK_API_DOMAIN = "sdk_api_domain";
    public static final String KEY_SDK_API_VERSION = "sdk_api_version";

    public static final String DEFAULT_API_DOMAIN = "https://service.example";
    public static final String DEFAULT_API_VERSION = "1.0";

    /**
     * Copies overrides from sdk_ext.properties in the app's external files dir into PublicSetting.
     * Keys are applied in a fixed order, and the first parse failure skips every key after it.
     */
    public static void initExtSetting(Context context) {
        File extFilesDir = context.getExternalFilesDir(null);
        File propertyFile = new File(extFilesDir, EXT_PROPERTIES_FILE);
        // With no file, nothing is written and earlier stored values stay as they are.
        if (!propertyFile.exists()) {
            AlLog.d("[GT] initExtSetting file not exist!");
            return;
        }

        try (FileInputStream inputStream = new FileInputStream(propertyFile)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            Object sdkApiEnv = properties.get(KEY_SDK_API_ENV);
            String sdkApiDomain = (String) properties.get(KEY_SDK_API_DOMAIN);
            Object fcmEnvironmentValue = properties.get(KEY_FCM_ENVIRONMENT);
            Object iMApiEnvValue = properties.get(KEY_IM_API_ENV);
            String sdkApiVersion = (String) properties.get(KEY_SDK_API_VERSION);
            String loginWithUsernameType = (String) properties.get(KEY_SDK_USERNAME_LOGIN);
            String dllStrategyValue = (String) properties.get(KEY_DLL_STRATEGY);
            if (sdkApiEnv != null) {
                // A non-integer value throws here. The catch below then ends the whole import, so
                // no later key is stored.
                PublicSetting.set(context, KEY_SDK_API_ENV, Integer.parseInt((String) sdkApiEnv));
            }
            // An empty domain is ignored, but an empty version string below is still stored.
            if (sdkApiDomain != null && !TextUtils.isEmpty(sdkApiDomain)) {
                PublicSetting.set(context, KEY_SDK_API_DOMAIN, sdkApiDomain);
            }
            if (fcmEnvironmentValue != null) {
                PublicSetting.set(context, KEY_FCM_ENVIRONMENT, Integer.parseInt((String) fcmEnvironmentValue));
            }
            if (iMApiEnvValue != null) {
                PublicSetting.set(context, KEY_IM_API_ENV, Integer.parseInt((String) iMApiEnvValue));
            }
            if (sdkApiVersion != null) {
                PublicSetting.set(context, KEY_SDK_API_VERSION, sdkApiVersion);
            }
            if (loginWithUsernameType != null && !loginWithUsernameType.isEmpty()) {
                // Stored as a boolean: "1" gives true, and any other integer such as "0" or "2"
                // gives false.
                PublicSetting.set(context, KEY_SDK_USERNAME_LOGIN, Integer.parseInt(loginWithUsernameType) == 1);
            }
            if (!TextUtils.isEmpty(dllStrategyValue)) {
                PublicSetting.set(context, KEY_DLL_STRATEGY, dllStrategyValue);
            }
        } catch (Throwable e) {
            AlLog.e(e, "[GT] exception: %s", e.getMessage());
        }
    }

    /**
     * Returns the first .so in the native library dir that DLLJni.getCocosLib accepts, in
     * listFiles order, which is not sorted. Returns the full file name with its suffix, or "" when
     * nothing matches or the dir can't be listed.
     */
    public static String checkIsCocosSo(Context context) {
        String libraryPath = context.getApplicationInfo().nativeLibraryDir;
        File[] files = new File(libraryPath).listFiles();
        if(files != null){
            for (File file : files) {
                if(file.getName().endsWith(".so")){
                    if(DLLJni.getCocosLib(file.getAbsolutePath())){
                        return file.getName();
                    }

                }
            }
        }
        return "";
    }
    /**
     * Returns null when the entry is absent, the app has no meta-data, or the package lookup
     * fails.
     */
    public static String getMetaDataValue(Context context, String name) {
        String value = null;
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            if (packageManager != null) {
                applicationInfo = packageManager.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo.metaData != null) {
                    value = applicationInfo.metaData.getString(name);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }
    /**
     * Only ClassNotFoundException maps to false. A class found here is also initialized by
     * Class.forName.
     */
    public static boolean isHasClass(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }
    /**
     * Starts the feature lookup on a background thread and blocks the caller for at most 3 seconds
     * waiting for it.
     */
    public static void preHook(final Context context, final int sdkVersionCode) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Runs before the URL is built, so the domain and version below are read after any
        // overrides from the file are applied.
        initExtSetting(context);
        AlContext.initLog("OPERATE", "release");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String apiUrl = String.format(
                "%s/stk/sdk/v%s/%s",
                preferences.getString(KEY_SDK_API_DOMAIN,
                        DEFAULT_API_DOMAIN),
                preferences.getString(KEY_SDK_API_VERSION, DEFAULT_API_VERSION),
                "tool-gameFeature"
        );

        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean isSuccess = false;
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                    String packageName = packageInfo.packageName;
                    int versionCode = packageInfo.versionCode;
                    StringBuilder requestBody = new StringBuilder();
                    requestBody.append("game_package=").append(packageName);
                    requestBody.append("&game_version_code=").append(versionCode);
                    requestBody.append("&sdk_version_code=").append(sdkVersionCode);
                    AlLog.v("[GT] preHook request body: %s", requestBody);
                    String responseData = HttpTool.doPostRequest(context, apiUrl, requestBody.toString());
                    // A failed request (null) and an empty reply both leave speed-up disabled.
                    if(TextUtils.isEmpty(responseData)){
                        latch.countDown();
                        CocosSpeedUp.setCocosSpeedUp(false);
                        return;
                    }
                    AlLog.d("[GT] preHook responseData = "+responseData);
                    // A reply without a "result" object, including an error body from a non-200
                    // status, disables speed-up. Text that is not JSON throws and lands in the
                    // outer catch.
                    JSONObject resultData = new JSONObject(responseData).optJSONObject("result");
                    if (resultData == null) {
                        latch.countDown();
                        CocosSpeedUp.setCocosSpeedUp(false);
                        return;
                    }
                    CocosSpeedConf speedConf =  new CocosSpeedConf(resultData);

                    CocosSpeedConf.InitType initType = speedConf.initType;


                    // Only init type 0 is handled; any other type leaves speed-up disabled.
                    if(initType.type == 0){
                        String changeWord = initType.changeWord;
                        String replaceWord = initType.replaceWord;
                        // Both words must be non-empty. A missing init_type leaves them null,
                        // which also ends here.
                        if (TextUtils.isEmpty(changeWord)) {
                            isSuccess = false;
                        } else {
                            if (TextUtils.isEmpty(replaceWord)) {
                                isSuccess = false;
                            }else{
                                try {
                                    ShadowHook.init(new ShadowHook.ConfigBuilder()
                                            .setMode(ShadowHook.Mode.UNIQUE)
                                            .build());
                                    System.loadLibrary("shook");
                                    DLLJni.setCocosSpeedUpStr(changeWord, replaceWord);
                                    // The meta-data holds a bare library name, so it is wrapped
                                    // below, e.g. "game" becomes "libgame.so".
                                    String soName = getMetaDataValue(context,"android.app.lib_name");
                                    if(soName == null){
                                        // Without the meta-data entry, the name comes from
                                        // scanning the native library dir and already ends in
                                        // ".so".
                                        soName = checkIsCocosSo(context);
                                        AlLog.d("[GT] Custom Cocos Speed Up:"+soName);
                                        DLLJni.startHook(soName,3,0);
                                        isSuccess = true;
                                    }else{
                                        AlLog.d("[GT] Cocos Speed Up："+soName);
                                        DLLJni.startHook("lib"+soName+".so",3,0);
                                        isSuccess = true;
                                    }
                                } catch (Exception hookError) {
                                    // a failure while installing the hook reports speed-up as disabled
                                    AlLog.e(hookError, "[GT] exception: %s", hookError.getMessage());
                                    isSuccess = false;
                                }


                            }
                        }
                    }else{
                        isSuccess = false;
                    }



                } catch (Exception e) {
                    isSuccess = false;
                }
                // Every path that reaches the end, including exceptions caught above, releases the
                // waiting caller.
                latch.countDown();
                CocosSpeedUp.setCocosSpeedUp(isSuccess);
            }
        }).start();
        try {
            // On timeout only the web speed-up flag is cleared. The thread keeps running and may
            // still set the Cocos flag later.
            if (!latch.await(3, TimeUnit.SECONDS)) {
                WebEngineConf.getInstance().setIsWebSpeedUp(false);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
