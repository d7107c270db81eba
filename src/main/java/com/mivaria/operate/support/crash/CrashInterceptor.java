/*
 * Records uncaught exceptions as text files and uploads files left by earlier runs. init creates a
 * crash directory under the main dir and installs a handler that chains to the default handler set
 * before it. Outside debug builds, init also starts CrashUploadTask on that directory. On a crash,
 * the handler gathers device, app, SDK and user fields plus the trace, and writes them to a file
 * named by the timestamp. It then hands the exception to the previous handler.
 */
package com.mivaria.operate.support.crash;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * 异常日志拦截器
 */

public class CrashInterceptor implements Thread.UncaughtExceptionHandler {

    /**
     * Suffix shared with CrashUploadTask, which lists only files that end with it.
     */
    public static final String CRASH_SUFFIX = ".crash";
    public static final String REPORT_CRASH_URL = "https://crash-report.example/api/report_crash";
    public static final String PACKAGE_PREFIX = "com.mivaria";
    /**
     * Cached, space-separated ABI list. It is filled by the first getAbiList call and shared by
     * all instances.
     */
    public static String abiList;

    public final String dir;
    /**
     * The default handler from before init. It may be null, and then only the file is written.
     */
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashInterceptor(String dir, Thread.UncaughtExceptionHandler previousHandler) {
        this.dir = dir;
        this.previousHandler = previousHandler;
    }

    public static void init() {
        String dir = AlContext.options().mainDir() + File.separator + "crash";
        // If the directory cannot be created, neither the handler nor the upload is installed.
        if (SdkFileIO.mkdirsIfNeed(dir)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashInterceptor(
                    dir, Thread.getDefaultUncaughtExceptionHandler()));
            if (!AlContext.isDebugBuildType()) { // 调试模式异常不上传
                // The upload runs at start-up on the thread pool, so it only sends files from
                // earlier crashes. The directory and then the URL become CrashUploadTask's
                // params[0] and params[1].
                new CrashUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir, REPORT_CRASH_URL);
            }
        }
    }

    public final String getAbiList() {
        // An empty cache, for example on a device that reports no ABIs, is rebuilt on each call.
        if (!TextUtils.isEmpty(abiList)) {
            return abiList;
        }

        final String[] abis = android.os.Build.SUPPORTED_ABIS;
        final StringBuilder abiListBuilder = new StringBuilder();
        // Joins the ABIs with single spaces; for example, ["arm64-v8a", "armeabi-v7a"] becomes
        // "arm64-v8a armeabi-v7a".
        for (int i = 0; i < abis.length; i++) {
            if (i > 0) {
                abiListBuilder.append(" ").append(abis[i]);
            } else {
                abiListBuilder.append(abis[i]);
            }
        }
        abiList = abiListBuilder.toString();
        return abiList;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String trace = Misc.toString(e);
        // Only traces that mention a com.mivaria frame are written. Every crash still reaches
        // previousHandler.
        if (isReportable(trace)) {
            try {
                // ts serves both as error_time and as the file name, for example 12345.crash.
                final long ts = System.currentTimeMillis();

                // user info
                AlContext.UserContainer userContainer = AlContext.user();

                // system app info
                AlContext.Options options = AlContext.options();

                // ChainedMap.string is later called with a "%s=%s" pattern and a newline
                // separator; the error_msg trace itself spans several lines.
                ChainedMap record = new ChainedMap<>()
                        // device info
                        .chain("device_id", AlContext.properties().deviceId())
                        .chain("device_model", android.os.Build.MODEL)
                        .chain("device_model_version", android.os.Build.VERSION.RELEASE)
                        .chain("device_plateform_type", "Android")
                        .chain("device_network_type", Device.networkType().name)
                        .chain("device_abi_list", getAbiList())
                        .chain("app_game_key", options.appId)
                        .chain("app_version", App.versionName() + "+" + App.versionCode()) // app version
                        .chain("app_pkg_name", AlContext.appContext().getPackageName())
                        .chain("app_runtime", App.runtime())
                        // base info
                        .chain("sdk_name", options.sdkDisplayName) // sdk name
                        .chain("sdk_version", options.sdkVersion) // sdk version
                        // user info
                        .chain("user_id", userContainer.id())
                        .chain("account", userContainer.account())
                        .chain("user_name", userContainer.nick())
                        .chain("user_token", userContainer.token())
                        // crash record info
                        .chain("error_time", String.valueOf(ts)) // crash time
                        .chain("error_msg", trace) // crash trace message
                ;

                // The false argument opens the file in overwrite mode, so an existing file with
                // the same name is truncated.
                Writer writer = new FileWriter(getCrashFilePath(ts), false);
                writer.write(record.string("%s=%s", "\n"));
                writer.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                AlLog.e("Write trace message failed, %s", ex.getMessage());
            }
        }

        if (previousHandler != null) { // 交给原处理器
            previousHandler.uncaughtException(t, e);
        }
    }

    /**
     * Matches the prefix anywhere in the trace text. It also re-creates dir if the directory was
     * removed after init, and returns false when that fails.
     */
    public final boolean isReportable(String trace) {
        // 上报sdk程序异常
        return trace.contains(PACKAGE_PREFIX) && SdkFileIO.mkdirsIfNeed(dir);
    }

    /**
     * For example, dir + "/" + 12345 + ".crash".
     */
    public final String getCrashFilePath(long uniqueName) {
        return dir + File.separator + uniqueName + CRASH_SUFFIX;
    }
}
