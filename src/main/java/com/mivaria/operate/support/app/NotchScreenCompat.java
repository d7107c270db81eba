/*
 * On Android P and later, lets windows whose theme is fullscreen draw into the short-edge display
 * cutout and adjusts layout flags by orientation. supportActivity and supportDialog work out
 * portrait or landscape from an activity and pass the window to setCutoutMode, which does nothing
 * for other windows.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivaria.operate.support.AlChecker;

public class NotchScreenCompat {
    /**
     * Portrait replaces the whole system UI mask with LAYOUT_STABLE | LAYOUT_FULLSCREEN, dropping
     * any other flags; landscape clears just those two bits and keeps the rest.
     */
    public static void setCutoutMode(Window window, boolean port) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (window != null && isWindowFullscreen(window)) {
                WindowManager.LayoutParams layoutParams =
                        window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode
                        = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);

                final View decorView = window.getDecorView();
                if (port) {
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    // For example a mask of LAYOUT_STABLE | LAYOUT_FULLSCREEN | HIDE_NAVIGATION
                    // leaves only HIDE_NAVIGATION after these two clears.
                    int systemUiVisibility = decorView.getSystemUiVisibility();
                    systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    public static boolean isPort(Activity activity) {
        // An invalid activity counts as landscape, so the flags get cleared.
        if (!AlChecker.isActivityValid(activity)) {
            return false;
        }

        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        // Rotation is relative to the device's natural orientation; 0 or 180 counts as portrait,
        // and so does an activity that requests portrait even when rotated.
        return rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180
                || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public static void supportActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setCutoutMode(activity.getWindow(), isPort(activity));
        }
    }

    public static void supportDialog(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The owner is whatever setOwnerActivity recorded, as HtmlDialog does in its
            // constructor.
            Activity activity = dialog.getOwnerActivity();

            setCutoutMode(dialog.getWindow(), isPort(activity));
        }
    }

    // Whether the window's theme sets windowFullscreen to true
    public static boolean isWindowFullscreen(Window window) {
        TypedValue typedValue = new TypedValue();
        final Context context = window.getContext();
        Resources.Theme theme = context.getTheme();
        int[] attrs = new int[]{android.R.attr.windowFullscreen};
        TypedArray typedArray = theme.obtainStyledAttributes(attrs);
        typedArray.getValue(0, typedValue);
        // An absent or non-boolean attribute is treated as not fullscreen.
        if (typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            return typedValue.data != 0;
        }

        return false;
    }

}
