/*
 * Builds the window parameters for the floating ball and measures the screen area it may move in.
 * createLayoutParams picks a window type from the context and API level and anchors the window at
 * the top-left. getUsableSize starts from the default display size. Depending on API level, device
 * brand, notch and navigation bar state, it then switches to the real display size or adds or
 * removes status and navigation bar heights. isTallScreen feeds the branch used below API 28.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.support.Device;

public class LayoutParamUtils {

    public static WindowManager.LayoutParams createLayoutParams(
            Context context) {
        // An Activity context gets an application window tied to it; any other context needs an
        // overlay window type.
        boolean isActivity = context instanceof Activity;
        WindowManager.LayoutParams result = new WindowManager.LayoutParams();
        // Not focusable and not touch-modal, so key input and touches outside the ball go to the
        // windows behind; no-limits lets the window extend past the screen bounds.
        result.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // On API 28 and up with the navigation bar hidden, translucent navigation is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && VirtualKey.isNavBarHidden()) {
            result.flags = result.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        if (!isActivity) {
            // Overlay type by API level: TYPE_PHONE below 19; TYPE_TOAST from 19 to 24, except one
            // manufacturer, which gets TYPE_PHONE; TYPE_PHONE on 25; TYPE_APPLICATION_OVERLAY from
            // 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                result.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    result.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    result.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                result.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                result.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        } else {
            result.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        }
        result.format = PixelFormat.RGBA_8888;

        // Top-left gravity makes x and y the distance from the top-left corner, which moveTo
        // clamps against the usable size.
        result.gravity = Gravity.START | Gravity.TOP;
        result.width = WindowManager.LayoutParams.WRAP_CONTENT;
        result.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A timestamp makes each window title distinct.
        result.setTitle("GameAssistWindow:" + System.currentTimeMillis());

        // Applies display cutout handling to the params before they are returned.
        NotchScreenCompat.applyCutoutLayout(result);

        return result;
    }


    public static Pair<Integer, Integer> getUsableSize(Context context) {

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Starting point is the default display size, which may leave out system bars; the checks
        // below correct it per API level and brand.
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();

        final boolean isPortrait = TheeOperate.getOptions().isPortrait();
        final int swh = NotchScreenCompat.getStatusBarHeight(context);
        boolean hasNavBarByFlag = VirtualKey.isNavBarHidden();
        boolean hasNavBar;

        String brand = Build.BRAND;
        if (Device.SDK_INT >= Build.VERSION_CODES.P) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getRealSize(size);
            // A nav bar is assumed when the real size exceeds the reported size plus the status
            // bar height on the height axis (y in portrait, x in landscape): real 2340, reported
            // 2100 and status bar 80 give 2340 > 2180, so true.
            final boolean isNavHiddenByRealScreen = isPortrait ? size.y > height + swh : size.x > width + swh;
            hasNavBar = isNavHiddenByRealScreen;
            // On one brand this check is replaced by VirtualKey.hasNavigationBar.
            if (isNavHiddenByRealScreen && "ZTE".equals(brand)) {
                hasNavBar = VirtualKey.hasNavigationBar;
            }
            // The real size is used when there is a notch, when a detected bar meets a flag
            // marking it hidden, or on that brand with no bar detected; without a notch, the
            // status bar height then comes off the height in portrait or the width in landscape,
            // except on two brands.
            if (NotchScreenCompat.getNotchWidth() != 0 || hasNavBar && hasNavBarByFlag || !hasNavBar && "ZTE".equals(brand)) {
                height = size.y;
                width = size.x;
                if (NotchScreenCompat.getNotchWidth() == 0 && !"blackshark".equals(brand) && !"HONOR".equals(brand)) {
                    if (isPortrait) {
                        height -= swh;
                    } else {
                        width -= swh;
                    }
                }
            }
            // With a notch and a detected bar that the flag does not mark hidden, the navigation
            // bar height comes off the real size.
            if (NotchScreenCompat.getNotchWidth() != 0 && hasNavBar && !hasNavBarByFlag) {
                if (isPortrait) {
                    height = size.y - VirtualKey.resolveNavBarHeight(true, context);
                } else {
                    width = size.x - VirtualKey.resolveNavBarHeight(true, context);
                }
            }
        }
        // Below API 28, tall screens lose the status bar height and gain the nav bar height when
        // the flag marks it hidden: portrait 2000 reported, status bar 80 and nav bar 120 give
        // 2040. One brand without a nav bar gains twice the status bar height.
        if (Device.SDK_INT < 28) {
            if (LayoutParamUtils.isTallScreen(context)) {
                //navigation bar real height
                int nbh = hasNavBarByFlag ? VirtualKey.resolveNavBarHeight(true, context) : 0;
                if (isPortrait) {
                    height = height - swh + nbh;
                } else {
                    width = width - swh + nbh;
                }
            } else if ("ZTE".equals(brand) && !VirtualKey.hasNavigationBar) {
                if (isPortrait) {
                    height += swh * 2;
                } else {
                    width += swh * 2;
                }
            }
        }
        return new Pair<>(width, height);
    }

    /**
     * A screen counts as tall when its real long side is at least 1.97 times its short side: 2340
     * / 1080 ≈ 2.17 is tall, 1920 / 1080 ≈ 1.78 is not. Returns false when there is no window
     * manager.
     */
    public static boolean isTallScreen(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            int width = point.x;
            int height = point.y;
            float shortEdge, longEdge;
            if (width < height) {
                shortEdge = width;
                longEdge = height;
            } else {
                longEdge = width;
                shortEdge = height;
            }
            float ratio = longEdge / shortEdge;
            if (ratio >= 1.97f) {
                return true;
            }
        }
        return false;

    }

}
