/*
 * Checks whether the app may draw over other apps and, when it may not, opens the system page for
 * granting that to this package. Below Android M the check counts as granted. requestPermission
 * returns false whenever it had to open the page, so callers must check again once the user
 * returns.
 */
package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.mivaria.operate.support.AlLog;

/**
 * 悬浮窗（显示在其他应用上层）权限：查询，以及没有时打开系统的授权页面。
 */
public class FloatPermissionUtil {

    public static final FloatPermissionUtil INSTANCE = new FloatPermissionUtil();

    public boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * 已有权限时返回 true；否则打开本应用的悬浮窗授权页面并返回 false
     */
    public boolean requestPermission(Context context) {
        if (hasPermission(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            // A context that is not an Activity has no task to start the settings page in, so
            // NEW_TASK is needed there.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AlLog.e(e, "[GT] open overlay permission settings failed: %s", e.getMessage());
        }
        return false;
    }
}
