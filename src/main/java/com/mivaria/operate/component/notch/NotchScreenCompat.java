/*
 * Holds process-wide notch state in static fields and applies it to activities, dialogs and
 * windows. impl exists only on Android P and later, and each applyTo call first checks hasNotch,
 * which is true when the force flag is set and a cutout has been seen, or when impl exists and
 * compat notch is enabled in the options. detectNotch takes the current activity, may switch
 * compat mode on, then either measures the first cutout rect into the static width, height and
 * centered fields or only probes for a cutout, and finally refreshes VirtualKey's navigation bar
 * state. applyToWindow uses those values to push known views below the status bar in portrait.
 */
package com.mivaria.operate.component.notch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

public class NotchScreenCompat {
    public static boolean forceNotch;
    public static boolean notchCentered;
    /**
     * Null below Android P; hasNotch checks impl on its compat branch, and its force branch needs
     * hasCutout, which only a probe through impl can set true, so impl is non-null whenever
     * hasNotch is true.
     */
    public static final AndroidPImpl impl;

    static {
        impl = createImpl();
    }

    public static AndroidPImpl createImpl() {
        return isAndroidPOrLater() ? new AndroidPImpl() : null;
    }

    /**
     * 自适应当前手机，适配全面屏
     *
     * @param activity the activity to apply
     */
    public static void applyToActivity(Activity activity) {
        if (hasNotch()) {
            impl.supportActivity(activity);
        }
    }

    /**
     * 竖屏添加刘海适配
     *
     * @param window
     */
    public static void applyToWindow(Window window) {
        // Returns early unless a forced notch with a seen cutout, or a notch with a measured
        // nonzero width; e.g. forceNotch false, compat on and notchWidth 0 returns here.
        if ((!forceNotch || !hasCutout()) &&
                (!hasNotch() || notchWidth == 0)) {
            return;
        }
        View view = window.findViewById(android.R.id.content);
        // A navigation bar view takes precedence; only without it are the web view parent and the
        // error stub adjusted, each only if present.
        View navigationBar = view.findViewById(Res.id("thee_navigation_bar"));
        if (navigationBar != null) {
            applyMargins(navigationBar, window);
        } else {
            View webViewParent = view.findViewById(Res.id("thee_webview_parent"));
            View webViewStubErrorView = view.findViewById(Res.id("thee_webview_stub_error_view"));
            if (webViewParent != null) {
                applyMargins(webViewParent, window);
            }
            if (webViewStubErrorView != null) {
                applyMargins(webViewStubErrorView, window);
            }
        }
    }

    /**
     * 竖屏添加刘海适配
     *
     * @param window
     */
    public static void applyMargins(View view, Window window) {

        // Only these three parent layout types are handled; any other leaves the view unchanged.
        // Linear and relative parents get a top margin equal to the status bar height, while a
        // frame parent grows to 56 dp plus the status bar and pads its content down, e.g. if
        // dip2px(56) gives 168 px and the bar is 72 px, the height becomes 240 px with 72 px top
        // padding.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            view.setLayoutParams(layoutParams);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = Res.dip2px(56.0F) + getStatusBarHeight(window.getContext());
            view.setLayoutParams(layoutParams);
            view.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
        } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            view.setLayoutParams(layoutParams);
        }
    }

    public static boolean hasNotch() {
        // && binds tighter than ||, so this reads as (forceNotch and hasCutout) or (impl present
        // and compat notch on).
        return forceNotch && hasCutout() || impl != null && isCompatNotch();
    }

    public static void setForceNotch(boolean forceNotch) {
        NotchScreenCompat.forceNotch = forceNotch;
    }

    public static boolean hasCutout() {
        return AndroidPImpl.hasCutout;
    }

    /**
     * 将屏幕适配布局
     *
     * @param params the params
     */
    public static void applyCutoutLayout(WindowManager.LayoutParams params) {
        // Sets SHORT_EDGES on the given params only under hasNotch; the caller still has to apply
        // the params to its window.
        if (hasNotch()) {
            impl.applyCutoutMode(params);
        }
    }

    /**
     * 为弹窗适配全面屏
     *
     * @param dialog
     */
    public static void applyToDialogIfNeeded(Dialog dialog) {
        if (hasNotch()) {
            impl.supportDialog(dialog);
        }
    }

    public static boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * 检测刘海区域尺寸并记录
     */
    public void detectNotch() {
        // Returns early, without probing or refreshing nav bar state, when the provider has no
        // valid activity.
        final Activity activity = OperateProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        // Compat mode is switched on only when it is off and the window's cutout mode passes
        // isCutoutModeAllowed.
        if (TheeOperate.getOptions() != null && !isCompatNotch() && isCutoutModeAllowed(activity.getWindow())) {
            TheeOperate.getOptions().setCompatNotch(true);
        }
        if (isCompatNotch()) {
            // On Android P and later the listener runs on a later frame, so the notch fields stay
            // at their previous values until it fires.
            detectNotchRects(activity, new AlListener<List<Rect>>() {
                @Override
                public void onFinished(AlResult<List<Rect>> data) {
                    if (data.success() && data.data().size() > 0) {
                        if (data.success() && data.data().size() > 0) {
                            int left = data.data().get(0).left;
                            int right = data.data().get(0).right;
                            int bottom = data.data().get(0).bottom;
                            int top = data.data().get(0).top;
                            // Only the first rect is used. In portrait width and height are taken
                            // as is and centered means equal gaps to both sides, e.g. left 480 and
                            // right 600 on a 1080 wide screen gives 480 == 480, centered. In
                            // landscape width and height swap and centering compares the top and
                            // bottom gaps.
                            int notchW = right - left;
                            int notchH = bottom - top;
                            if (TheeOperate.getOptions().isPortrait()) {
                                setNotchWidth(notchW);
                                setNotchHeight(notchH);
                                setNotchCentered(left == Res.screenWidth() - right);
                            } else {
                                setNotchWidth(notchH);
                                setNotchHeight(notchW);
                                setNotchCentered(top == Res.screenHeight() - bottom);
                            }
                        }
                    }
                }
            });
        } else {
            // Without compat mode only hasCutout may be updated; no listener is involved and the
            // notch size fields are left alone.
            probeCutout(activity);
        }
        // Runs right after detection is started, so on Android P and later it sees the notch width
        // from any earlier detection, not this one.
        VirtualKey.refreshNavBarState(activity);
    }

    public static void applyPortActivity(Activity activity) {
        // isPort decides; outside portrait nothing is changed.
        if (com.mivaria.operate.support.app.NotchScreenCompat.isPort(activity)) {
            applyToWindow(activity.getWindow());
        }
    }

    public static void applyToDialog(Dialog dialog) {
        if (com.mivaria.operate.support.app.NotchScreenCompat.isPort(dialog.getOwnerActivity())) {
            applyToWindow(dialog.getWindow());
        }
    }

    public final void detectNotchRects(Activity activity,
                                  AlListener<List<Rect>> listener) {
        // Below Android P the listener is answered at once with BAD and an empty list.
        if (impl != null) {
            impl.detectCutout(activity, listener, true);
        } else {
            listener.onFinished(new AlResult<List<Rect>>(AlResult.BAD, new ArrayList<Rect>()));
        }
    }

    public final void probeCutout(Activity activity) {
        if (impl != null) {
            impl.detectCutout(activity, null, false);
        }
    }

    public static boolean isCompatNotch() {
        return TheeOperate.getOptions().compatNotch();
    }

    public final boolean isCutoutModeAllowed(Window win) {
        // Below VANILLA_ICE_CREAM this is always false, so detectNotch never turns compat mode on
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int mode = win.getAttributes().layoutInDisplayCutoutMode;
            return mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    || mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    || mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
        return false;
    }

    public static int statusBarHeight = 0;

    public static int getStatusBarHeight(Context context) {
        // Cached after the first lookup; 0 means not read yet, so a looked-up value of 0 is
        // fetched again on every call.
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }
        final Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = res.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    /**
     * Written through setNotchWidth from detectNotch's listener; 0 means no notch measured, which
     * applyToWindow and VirtualKey.isNavBarVisible both test.
     */
    public static int notchWidth            = 0;
    public static int notchHeight           = 0;
    /**
     * 获取手机的虚拟按键高度
     *
     * @param context 上下文
     * @return NavigationBar height.
     */
    public static int getNavigationBarHeight(Context context) {
        // Unlike VirtualKey.getNavBarHeight, this returns the dimension whether or not the bar is
        // shown, and 0 only when the resource id is 0.
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationHeight = 0;
        if (resourceId > 0) {
            navigationHeight = res.getDimensionPixelSize(resourceId);
        }
        return navigationHeight;
    }

    public static boolean isNotchCentered() {
        return notchCentered;
    }

    public static int getNotchHeight() {
        return notchHeight;
    }

    public static int getNotchWidth() {
        return notchWidth;
    }

    public static int setNotchWidth(int notchWidth) {
        NotchScreenCompat.notchWidth = notchWidth;
        return notchWidth;
    }

    public static int setNotchHeight(int notchHeight) {
        NotchScreenCompat.notchHeight = notchHeight;
        return notchHeight;
    }

    public static boolean setNotchCentered(boolean notchCentered) {
        NotchScreenCompat.notchCentered = notchCentered;
        return notchCentered;
    }
}
