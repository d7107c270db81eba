/*
 * Builds a snapshot of the running app's package name, version, runtime label and
 * signing-certificate MD5 from PackageManager, and reports whether that package's process is
 * foreground, visible or perceptible. load() fills the fields once. isForegroundProcess() then
 * reads the importance through ImportanceGetter, a TimedDataSync built with a 1000 ms timeout that
 * queries ActivityManager. ImportanceGetter matches processes by this snapshot's packageName, so
 * that field must be set first.
 */
package com.mivaria.operate.support;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.mivaria.operate.support.data.TimedDataSync;
import com.mivaria.operate.support.security.Sign;

import java.util.List;

public class AppInfo {


    public static final String DEFAULT_RUNTIME = "app";

    /**
     * Get certificate md5 of current user-app
     *
     */
    public static String certificateMd5() {

        Context context = AlContext.appContext();

        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed. An empty array throws here and falls to the
            // catch, which returns "".
            Signature sign = packageInfo.signatures[0];
            return Sign.md5(sign.toByteArray());
        } catch (Exception ignored) {
            // ignore if any exception occurs
        }

        return "";
    }

    /**
     * Load app info
     *
     */
    public static AppInfo load() {

        AppInfo info = new AppInfo();

        Context context = AlContext.appContext();

        info.packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();

        try {

            PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, 16384);

            info.versionName = packageInfo.versionName;
            info.versionCode = packageInfo.versionCode;
            info.runtime = DEFAULT_RUNTIME;
            // certificateMd5 does its own lookup and swallows failures, so a load can succeed with
            // an empty hash.
            info.certMd5 = certificateMd5();
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields null rather than a partial object, and App's getters then
            // fall back to defaults such as -1 for versionCode.
            return null;
        }

        return info;
    }


    public String packageName;
    public String versionName;
    public String runtime;
    public String certMd5;
    public int versionCode;


    public ImportanceGetter importanceGetter = new ImportanceGetter();

    public boolean isForegroundProcess() {

        int importance = importanceGetter.get();

        synchronized (App.class) {
            // These are the same three states as App.isForegroundImportance. Any other value,
            // including the 0 that fetch returns on failure, counts as background.
            return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
        }
    }


    public class ImportanceGetter extends TimedDataSync<Integer> {

        public ImportanceGetter() {
            super(1000);
        }

        @Override
        public Integer fetch() {

            try {

                ActivityManager am = (ActivityManager) AlContext.appContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (null == am) return 0;

                List<ActivityManager.RunningAppProcessInfo> processesInfo = am.getRunningAppProcesses();

                if (null == processesInfo || processesInfo.isEmpty()) return 0;

                for (ActivityManager.RunningAppProcessInfo info : processesInfo) {
                    // Only a process whose name equals the package name exactly is matched. A
                    // process with a suffixed name is skipped.
                    if (info.processName.equals(AppInfo.this.packageName)) {
                        return info.importance;
                    }
                }

            } catch (Throwable ignored) {
                // ignore if exceptions occur
            }

            // Zero covers a missing service, an empty list, no match, or any thrown error.
            return 0;
        }
    }
}
