/*
 * Answers yes/no questions about the running app: whether an activity is still usable, whether a
 * network exists, whether a package is installed, whether an intent can be handled and whether a
 * permission is held. Checks that need the application context read it from AlContext.appContext()
 * and return false while it is null.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks of the environment: activities, network, installed apps, intents and permissions.
 */
public class AlChecker {

    public static final String VENDING_PACKAGE = "com.brinonix.vending";
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * An activity is valid while it is neither finishing nor destroyed.
     */
    public static boolean isActivityValid(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1); below that, the isFinishing check
        // above is the only test.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    /**
     * Only an activity can be valid; any other context is not.
     */
    public static boolean isActivityValid(Context context) {
        // instanceof is false for null, so a null context counts as not valid.
        return context instanceof Activity && isActivityValid((Activity) context);
    }

    public static boolean isNetworkValid() {
        try {
            // Any throwable from the device query is treated as having no network.
            return !Device.noAvailableNetwork();
        } catch (Throwable e) {
            AlLog.e(e, "check network failed");
            return false;
        }
    }

    public static boolean isAppInstalled(String packageName) {
        // A null name counts as not installed; otherwise the package is installed when
        // App.packageInfo returns something.
        return packageName != null && App.packageInfo(packageName) != null;
    }

    public static boolean isVendingAppInstalled() {
        return isAppInstalled(VENDING_PACKAGE);
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled(WECHAT_PACKAGE);
    }

    /**
     * True when some activity can handle the intent.
     */
    public static boolean isIntentSupported(Intent intent) {
        Context context = AlContext.appContext();
        if (context == null || intent == null) return false;
        // With flags 0, any matching activity counts, not only ones that accept the default
        // category.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isActionSupported(String action, String packageName) {
        Intent intent = new Intent(action);
        // setPackage limits the query to activities in that one package.
        intent.setPackage(packageName);
        return isIntentSupported(intent);
    }

    public static boolean isPermissionGranted(String permission) {
        Context context = AlContext.appContext();
        // The permission is checked for this process's own pid and uid.
        return context != null && context.checkPermission(permission, android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
