package com.mivaria.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.mivaria.operate.support.data.TimedDataSync;

import java.io.File;
import java.util.List;

/**
 * The helpers to get information about current {@link Application}</p>
 *
 * <pre>
 * {@link #applicationInfo()}
 * {@link #archivedPackageInfo(String)}
 * {@link #certMd5()}
 * {@link #currentImportance()}
 * {@link #foregroundTick(long)}
 * {@link #install(File)}
 * {@link #isActiveImportance(int)}
 * {@link #isForeground()}
 * {@link #isForegroundImportance(int)}
 * {@link #launch(Context, String)}
 * {@link #packageInfo(String)}
 * {@link #packageName()}
 * {@link #queryImportance()}
 * {@link #runtime()}
 * {@link #vendingAppVersionCode()}
 * {@link #vendingAppVersionName()}
 * {@link #vendingAppVersionNameCache()}
 * {@link #versionCode()}
 * {@link #versionName()}
 * </pre>
 *
 */
public class App {


    public static volatile AppInfo cachedAppInfo;
    public static volatile ForegroundState foregroundState;

    public static final VendingAppInfoGetter vendingAppInfoGetter = new VendingAppInfoGetter();

    /**
     * Get the current importance of the app
     */
    public static int currentImportance() {
        return queryImportance();
    }

    /**
     * ApplicationInfo
     *
     */
    public static ApplicationInfo applicationInfo() {
        // Returns null rather than throwing when no application context is set.
        return AlContext.appContext() != null ? AlContext.appContext().getApplicationInfo() : null;
    }


    /**
     * Query {@link PackageInfo} from archive path file
     *
     * @param filePath archive path file
     */
    public static PackageInfo archivedPackageInfo(String filePath) {
        PackageManager pm = AlContext.appContext().getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse; the application context
        // must already be set.
        return pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
    }

    /**
     * Whether the {@code importance} means the app is an active one
     *
     * @param importance the importance to check
     */
    public static boolean isForegroundImportance(int importance) {
        // Perceptible counts as foreground here, not only visible and foreground.
        // AppInfo.isForegroundProcess() tests the same three values and has to change together
        // with this one.
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }


    /**
     * certificate md5 of the user-app
     */
    public static String certMd5() {
        // Lazy load with no lock: concurrent first calls may each run AppInfo.load(), and the
        // later result is kept. When load() returns null the field stays null, so every accessor
        // retries on its next call and returns its fallback meanwhile.
        if (null == cachedAppInfo) cachedAppInfo = AppInfo.load();
        return null == cachedAppInfo ? "" : cachedAppInfo.certMd5;
    }


    /**
     * Force quit {@code activity} and kill the app process
     */
    public static void forceQuit(Activity activity) {

        // finish() is requested before the kill; killProcess ends this process, so nothing after
        // it is expected to run.
        if (AlChecker.isActivityValid(activity)) activity.finish();

        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tick the time of whether the app is on foreground
     *
     * @param interval interval seconds
     */
    public static void foregroundTick(long interval) {
        // Seconds become milliseconds, e.g. 5 gives 5000. A new ForegroundState replaces the old
        // one, so any value it held is dropped and the next isForeground() fetches again.
        foregroundState = new ForegroundState(interval * 1000);
    }


    /**
     * Install the apk-file with package-installer
     *
     * @param apkTarget the apk file to install
     * @return Whether the invocation has been handled by system or any exceptions occurred,
     *         but not means the installation is finished or success
     */
    public static boolean install(File apkTarget) {
        return install(apkTarget.getAbsolutePath());
    }

    /**
     * Whether the app is on foreground
     *
     */
    public static boolean isForeground() {

        // Without an earlier foregroundTick() the cache uses 5000 ms. Two threads arriving here
        // together may each create an instance; the later assignment wins.
        if (null == foregroundState) {
            foregroundState = new ForegroundState(5 * 1000);
        }

        return foregroundState.get();
    }

    /**
     * Launch the app whose package name is {@code packageName}
     *
     * @param packageName package name of the app
     * @return Whether the launch process is completed without any
     *         exceptions occurred
     */
    public static boolean launch(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(packageName);

        // No launcher entry, or no such package, gives null; nothing is started and false is
        // returned.
        if (null == intent) return false;

        try {

            intent.setPackage(null);

            // A non-Activity context has no task to start into, so Android requires NEW_TASK.
            // setFlags replaces the flags the launch intent came with rather than adding to them.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Get the {@link PackageInfo} from {@code packageName}
     *
     * @param packageName package name of the app
     */
    public static PackageInfo packageInfo(String packageName) {

        PackageInfo info = null;

        try {
            info = AlContext.appContext().getPackageManager().getPackageInfo(packageName, 16384);
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.wtf("Package '%s' not found", packageName);
        }

        return info;
    }


    /**
     * Get the package name of current app
     *
     */
    public static String packageName() {

        if (null == cachedAppInfo) cachedAppInfo = AppInfo.load();

        return null == cachedAppInfo ? "" : cachedAppInfo.packageName;
    }

    /**
     * Current runtime of the user-app
     */
    public static String runtime() {

        if (null == cachedAppInfo) cachedAppInfo = AppInfo.load();

        // The fallback "app" equals AppInfo.DEFAULT_RUNTIME, so the answer is the same whether or
        // not loading worked.
        return null == cachedAppInfo ? "app" : cachedAppInfo.runtime;
    }


    /**
     * vending app version code
     */
    public static int vendingAppVersionCode() {

        VendingAppInfo info = vendingAppInfoGetter.syncAndGet();
        return info.versionCode;
    }

    /**
     * vending app version name
     */
    public static String vendingAppVersionName() {

        VendingAppInfo info = vendingAppInfoGetter.syncAndGet();
        return info.versionName;
    }

    /**
     * vending app version name from memory cache
     */
    public static String vendingAppVersionNameCache() {

        return vendingAppInfoGetter.get().versionName;
    }

    /**
     * Current version-code of the user-app
     *
     */
    public static int versionCode() {

        if (null == cachedAppInfo) cachedAppInfo = AppInfo.load();

        // -1 marks a failed load, unlike the "" fallback of the string accessors.
        return null == cachedAppInfo ? -1 : cachedAppInfo.versionCode;
    }

    /**
     * Current version-name of the user-app
     *
     */
    public static String versionName() {

        if (null == cachedAppInfo) cachedAppInfo = AppInfo.load();

        return null == cachedAppInfo ? "" : cachedAppInfo.versionName;
    }


    /**
     * Whether the {@code importance} means the app is an active one
     *
     * @param importance the importance to check
     */
    public static boolean isActiveImportance(int importance) {
        return isForegroundImportance(importance);
    }


    /**
     * Query the application info
     *
     * @param packageName package name of which application to query
     */
    public static ApplicationInfo applicationInfo(String packageName) {

        ApplicationInfo appInfo = null;

        try {
            appInfo = AlContext.appContext().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.wtf("Package '%s' not found", packageName);
        }
        return appInfo;
    }

    /**
     * Query the current app importance
     *
     */
    public static int queryImportance() {

        try {

            ActivityManager am = (ActivityManager) AlContext.appContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (null == am) return 0;

            List<ActivityManager.RunningAppProcessInfo> processesInfo = am.getRunningAppProcesses();

            if (null == processesInfo || processesInfo.size() <= 0) return 0;

            // Only the process named exactly like the package, the main process, is matched; other
            // processes of the app are ignored.
            for (ActivityManager.RunningAppProcessInfo info : processesInfo) {
                if (info.processName.equals(AlContext.appContext().getPackageName())) {
                    return info.importance;
                }
            }
        } catch (Throwable ignored) {
            // ignore if exceptions occur
        }

        // 0 is returned on every failure path; it is none of the foreground importances, so
        // callers treat it as background.
        return 0;
    }

    /**
     * Install the apk-file with package-installer
     *
     * @param apkFilePath the absolute path of apk file to install
     * @return Whether the invocation has been handled by system or any exceptions occurred,
     *         but not means the installation is finished or success
     */
    public static boolean install(String apkFilePath) {

        File fileObj = new File(apkFilePath);

        // A missing file returns false before any intent is built.
        if (!fileObj.exists()) return false;


        Context context = AlContext.appContext();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The intent is started from the application context, so NEW_TASK is required.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                String hostName = context.getApplicationInfo().packageName;
                // Must equal the authority of the FileProvider declared in the manifest, e.g.
                // package "a.b" with authority option "x" gives "a.b.x.FileProvider". A mismatch,
                // or a file outside the provider's paths, makes getUriForFile throw, and the
                // method returns false.
                String authority = hostName + "." + AlContext.options().authority + ".FileProvider";
                AlLog.i("Target apk path: %s, hostName: %s, authority: %s", apkFilePath, hostName, authority);

                Uri fileUri = FileProvider.getUriForFile(context, authority, fileObj);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");

            } else {
                AlLog.i("Target apk path: %s, apk exists? %s", apkFilePath, fileObj.exists());
                intent.setDataAndType(Uri.fromFile(fileObj), "application/vnd.android.package-archive");
            }

            context.startActivity(intent);
        } catch (Exception e) {

            e.printStackTrace();
            AlLog.e("Install apk failed: %s, app package: %s, app targetSdkVersion: %s, system version: %s",
                    e.getMessage(), apkFilePath, context.getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT);
            return false;
        }

        // true only means the installer activity was started, not that anything was installed.
        return true;
    }


    public static class ForegroundState extends TimedDataSync<Boolean> {

        public ForegroundState(long timeout) {
            super(timeout);
        }

        @Override
        public Boolean fetch() {

            return App.isActiveImportance(App.currentImportance());
        }
    }

    public static class VendingAppInfoGetter extends TimedDataSync<VendingAppInfo> {

        public VendingAppInfoGetter() {
            // Timeout of 60 * 1000 = 60000 ms handed to TimedDataSync.
            super(60 * 1000);
        }

        @Override
        public VendingAppInfo fetch() {

            PackageInfo info = App.packageInfo("com.brinonix.vending");
            // The fetched object is never null: a missing package leaves versionName "" and
            // versionCode 0.
            VendingAppInfo vendingAppInfo = new VendingAppInfo();

            if (null != info) {
                vendingAppInfo.versionName = info.versionName;
                vendingAppInfo.versionCode = info.versionCode;
            }

            return vendingAppInfo;
        }
    }

    public static class VendingAppInfo {

        public String versionName = "";
        public int versionCode = 0;

        /**
         * Private, so only code inside App can create instances.
         */
        private VendingAppInfo() {}
    }
}
