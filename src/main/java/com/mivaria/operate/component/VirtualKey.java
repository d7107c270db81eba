/*
 * Works out whether the navigation bar is shown and how tall it is, for layout offsets.
 * refreshNavBarState caches two static flags, and the hidden flag latches true once seen, as
 * nothing here resets it. getNavBarHeight returns the system navigation_bar_height only when
 * isNavBarVisible reports a visible bar, and resolveNavBarHeight also returns 0 unless the screen
 * is fullscreen or extended and the brand-specific hide setting is off.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Device;

public class VirtualKey {

    /**
     * Written by refreshNavBarState as whether getNavBarHeight was positive at that moment.
     */
    public static boolean hasNavigationBar;
    public static boolean navBarHidden;

    /**
     * context is cast to Activity on the last step, so callers must pass an activity.
     */
    public static int resolveNavBarHeight(boolean fullscreen, Context context) {
        if (!fullscreen && !isScreenExtended(context)) {
            return 0;
        }
        if (readNavBarSetting(context)){
            return 0;
        }
        return getNavBarHeight((Activity) context);
    }

    public static void refreshNavBarState(Activity activity) {
        if (!navBarHidden) {
            Window win = activity.getWindow();
            View v = win.getDecorView();
            // The flag is looked for in both the window attributes and the decor view's flags;
            // either source carrying HIDE_NAVIGATION makes this true.
            navBarHidden = 0 != ((win.getAttributes().systemUiVisibility | v.getSystemUiVisibility()) & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        hasNavigationBar = getNavBarHeight(activity) > 0;
    }

    public static boolean isNavBarVisible(Activity activity) {
        int notchWidth = NotchScreenCompat.getNotchWidth();
        // Any recorded notch width makes the bar count as visible without inspecting views.
        if (notchWidth != 0){
            return true;
        }
        final View bar = activity.findViewById(android.R.id.navigationBarBackground);
        // Without the navigationBarBackground view, the cached navBarHidden value is returned as
        // the result.
        if (bar == null) {
            return navBarHidden;
        }
        final int visibility = bar.getVisibility();
        return visibility != View.GONE && visibility != View.INVISIBLE;
    }

    public static boolean isNavBarHidden() {
        // Refreshes through the provider's current activity only while the flag is false, since a
        // true value is kept.
        if (!navBarHidden) {
            refreshNavBarState(OperateProvider.getInstance().getActivity());
        }
        return navBarHidden;
    }

    public static int getNavBarHeight(Activity activity) {
        boolean navBarVisible = isNavBarVisible(activity);
        int height = 0;
        if (navBarVisible) {
            // Looks up the framework dimension by name; an id of 0 means it does not exist and the
            // height stays 0.
            final int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }

    /**
     * 读取当前品牌隐藏导航栏的系统设置
     */
    public static boolean readNavBarSetting(Context context) {
        // An absent key reads as the default 0, which gives false; any nonzero value gives true.
        return Settings.Global.getInt(context.getContentResolver(), getNavBarSettingKey(), 0) != 0;
    }

    public static String getNavBarSettingKey() {
        String brand = Build.BRAND;
        // An empty brand and any brand not listed below fall back to the same key as the first
        // listed brand.
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }
        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }

    /**
     * 检测当前横竖屏下屏幕是否大于实际屏幕尺寸
     *
     * @param context 当前activity
     * @return 当前横竖屏下屏幕是否大于实际屏幕尺寸
     */
    public static boolean isScreenExtended(Context context) {
        boolean extend = false;
        // getRealSize needs API 17, so on older devices the result stays false.
        if (Device.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = manager.getDefaultDisplay().getWidth();
            int height = manager.getDefaultDisplay().getHeight();
            // Portrait if the global options say so or the activity requested portrait; that
            // choice selects the axis to compare.
            boolean isPortrait = TheeOperate.getOptions().isPortrait()
                    || ((Activity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int statusBarHeight = NotchScreenCompat.getStatusBarHeight(context);
            Point realSize = new Point();
            manager.getDefaultDisplay().getRealSize(realSize);
            // Extended when the real size exceeds the app area plus the status bar on that axis;
            // e.g. real height 2400, app height 2200 and status bar 80 give 2400 > 2280, so true.
            if (isPortrait) {
                extend = realSize.y > height + statusBarHeight;
            } else {
                extend = realSize.x > width + statusBarHeight;
            }
        }
        return extend;
    }

}
