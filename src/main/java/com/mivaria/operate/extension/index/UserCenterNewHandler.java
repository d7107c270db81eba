/*
 * Sizes, positions and dismisses a user-center dialog, and adapts its window to display cutouts
 * and system bars. The static fields are shared by every caller. getLayoutDimension caches usable
 * display width and height from getUsableDisplaySize and turns them into the container,
 * placeholder and tab sizes that adjustDialogLayout and updatePlaceholderImageWidth apply.
 * Dismissal always goes through dismissUserCenter, which sends closeAction as a broadcast. The
 * receiver built by registerCloseReceiver then cancels the dialog or finishes the activity.
 * fetchNotchWidth stores the cutout width in notchSize, and adjustNotch uses it to size the notch
 * view.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.util.List;

import org.json.JSONObject;

public class UserCenterNewHandler {
    /**
     * The game id is appended, so only a filter built for the same game id matches this action.
     */
    public static final String closeAction = String.format("new.handler.close.user.center%s", TheeOperate.getOptions().getGameId());

    /**
     * Cached usable display size in pixels, kept across calls. A width of 0 means nothing is
     * cached yet.
     */
    public static int displayWidth;
    public static int displayHeight;
    /**
     * Setting this makes the next getLayoutDimension call measure the display again.
     */
    public static boolean sizeDirty;
    /**
     * Stays 0 until a cutout has been measured. While it is 0, fetchNotchWidth keeps measuring the
     * cutout.
     */
    public static int notchSize = 0;
    /**
     * Time of the last ACTION_DOWN on either tap-to-close area, shared by both touch listeners.
     */
    public static long touchDownTime;

    public static long getTouchDownTime() {
        return touchDownTime;
    }

    public static int getNotchSize() {
        return notchSize;
    }

    public static boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static IntentFilter createCloseFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        return filter;
    }

    public static int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) AlContext.appContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    public static long setTouchDownTime(long touchDownTime) {
        UserCenterNewHandler.touchDownTime = touchDownTime;
        return touchDownTime;
    }

    public static void setPlaceholderVisibility(View parentView, int visibility) {
        View placeholderParentView = parentView.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (placeholderParentView != null) {
            placeholderParentView.setVisibility(visibility);
        }
    }

    public static int setNotchSize(int notchSize) {
        UserCenterNewHandler.notchSize = notchSize;
        return notchSize;
    }

    /**
     * In portrait the container and placeholder span the width, with a height of
     * getLayoutDimension("height"). In landscape they span the height, with a width of
     * getLayoutDimension("left") plus 4dp. Both views get the same size. The method returns early,
     * with no touch listeners attached, if either view or the container's layout params is
     * missing.
     */
    public static void adjustDialogLayout(final Dialog dialog) {
        final View containerView = dialog.findViewById(Res.id("thee_ope_id_container"));
        final View placeholderView = dialog.findViewById(Res.id("thee_ope_id_placeholder_container"));

        final boolean isPortrait = TheeOperate.getOptions().isPortrait();

        if (containerView == null || placeholderView == null) {
            return;
        }
        final RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
        if (containerLayoutParams == null) {
            return;
        }
        // Example: in landscape with displayWidth 2000, the width is 980 plus 4dp in pixels.
        final int width = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT : getLayoutDimension("left") + Res.dip2px(4f);
        final int height = isPortrait ? getLayoutDimension("height") : ViewGroup.LayoutParams.MATCH_PARENT;

        containerLayoutParams.width = (width);
        containerLayoutParams.height = (height);
        containerView.setLayoutParams(containerLayoutParams);

        final RelativeLayout.LayoutParams placeholderLayoutParams = (RelativeLayout.LayoutParams) placeholderView.getLayoutParams();
        if (placeholderLayoutParams == null) {
            return;
        }
        placeholderLayoutParams.width = (width);
        placeholderLayoutParams.height = (height);
        placeholderView.setLayoutParams(placeholderLayoutParams);

        // A quick tap (under 200 ms) outside the content closes the user center
        dialog.findViewById(Res.id("thee_ope_id_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setTouchDownTime(System.currentTimeMillis());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - getTouchDownTime() < 200) {
                            dismissUserCenter(dialog.getOwnerActivity());
                        }
                        break;
                }
                // Returning false lets the event keep going to other handlers, so the tap still
                // reaches views underneath.
                return false;
            }
        });
        dialog.findViewById(Res.id("thee_ope_id_placeholder_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setTouchDownTime(System.currentTimeMillis());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - getTouchDownTime() < 200) {
                            dismissUserCenter(dialog.getOwnerActivity());
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Only on API 28+ in landscape does content extend into the short-edge cutout. Rotation 90
     * sets layout-fullscreen flags and shows the notch view. Any other rotation clears those two
     * flags and hides it. Portrait or older APIs just hide the view.
     */
    public static void adjustNotch(Window window) {
        if (window == null) {
            return;
        }

        final View notchView = window.findViewById(Res.id("thee_ope_id_notch"));
        if (notchView == null) {
            return;
        }

        final boolean isPortrait = TheeOperate.getOptions().isPortrait();

        if (Build.VERSION.SDK_INT >= 28 && !isPortrait) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            } catch (Exception e) {
            }

            View decorView = window.getDecorView();
            if (getDisplayRotation() == Surface.ROTATION_90) {
                int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(uiFlags);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LAYOUT_STABLE) & (~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            }
            notchView.setVisibility(getDisplayRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);

            // The callback can run twice: once at once with the cached notchSize, and again later
            // with the measured width.
            fetchNotchWidth(window, new AlListener<Integer>() {
                @Override
                public void onFinished(AlResult<Integer> result) {
                    final ViewGroup.LayoutParams params = notchView.getLayoutParams();
                    params.width = result.data();
                    params.height = (ViewGroup.LayoutParams.MATCH_PARENT);
                    notchView.setLayoutParams(params);
                }
            });
        } else {
            notchView.setVisibility(View.GONE);
        }

    }

    public static void unregisterDisplayListener(Activity activity, CustomDisplayListener displayListener) {
        if (activity == null || displayListener == null) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(displayListener);
    }

    /**
     * The full size comes from getRealMetrics and the visible area from
     * getWindowVisibleDisplayFrame. The notch test is rect.top < 0 in portrait and rect.left <= 0
     * in landscape. Example: in landscape with a real size of 2400x1080, rect.left 0 and a notch
     * height of 80, the result is (2320, 1080). Otherwise the result is the visible frame's width,
     * and its height minus the notch height.
     */
    public static Point getUsableDisplaySize(final Activity activity) {
        Window window = activity.getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        Rect rect = new Rect();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(rect);
        int rectHeight = rect.height();
        int rectWidth = rect.width();
        int usableWidth = 0;
        int usableHeight = 0;
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        boolean isNotched = isPortrait ? rect.top < 0 : rect.left <= 0;
        if (isNotched) {
            usableWidth = screenWidth - NotchScreenCompat.getNotchHeight();
            usableHeight = screenHeight;
            return new Point(usableWidth, usableHeight);
        } else {
            usableWidth = rectWidth;
            usableHeight = rectHeight - NotchScreenCompat.getNotchHeight();
            return new Point(usableWidth, usableHeight);
        }
    }

    /**
     * Unlike setPlaceholderVisibility, this also resizes the placeholder image.
     */
    public static void setDialogPlaceholderVisibility(Dialog dialog, int visibility) {
        View placeholderContainer = dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (placeholderContainer != null) {
            placeholderContainer.setVisibility(visibility);
            updatePlaceholderImageWidth(placeholderContainer, visibility);
        }
    }

    public static void updatePlaceholderImageWidth(final View placeholderContainer, int visibility) {
        // The image is resized only in landscape when it is being shown. In other cases its layout
        // params are left as they are.
        if (!TheeOperate.getOptions().isPortrait() && (visibility == View.VISIBLE)) {
            final ImageView imageView = (ImageView) placeholderContainer.findViewById(Res.id("thee_ope_id_placeholder_iv"));
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = (getLayoutDimension("tabWidth"));
            params.height = (ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
        }
    }

    /**
     * Returns a pixel size for "left", "height" or "tabWidth", and 0 for any other key.
     */
    public static int getLayoutDimension(String type) {
        final boolean isPortrait = TheeOperate.getOptions().isPortrait();

        // Cached sizes are refreshed on first use or when dirty; changes of 50dp or less are ignored
        if (displayWidth == 0 || sizeDirty) {
            // Needs OperateProvider to hold an activity, because getUsableDisplaySize reads its
            // window.
            final Activity activity = OperateProvider.getInstance().getActivity();
            int usableWidth = getUsableDisplaySize(activity).x;
            int usableHeight = getUsableDisplaySize(activity).y;
            // The cache moves only on changes over 50dp, which stops small jitter from resizing
            // the layout. On first use displayWidth is 0, so any width over 50dp is taken.
            if (Math.abs(usableWidth - displayWidth) > Res.dip2px(50f)) {
                displayWidth = usableWidth;
            }

            // In portrait, a height below Res.screenWidth() is replaced by the usable width.
            if (isPortrait && usableHeight < Res.screenWidth()) {
                usableHeight = usableWidth;
            }
            if (Math.abs(usableHeight - displayHeight) > Res.dip2px(50f)) {
                displayHeight = usableHeight;
            }

            sizeDirty = false;
        }
        switch (type) {
            case "left":
                // Example: 2000 * 49 / 100 = 980. The integer math truncates.
                return displayWidth * 49 / 100;
            case "height":
                // Example: 1000 * 41 / 50 = 820.
                return displayHeight * 41 / 50;

            case "tabWidth":
                // Example: 2000 * 0.4935 / 21.85 * 3.878 ≈ 175.17, which becomes 175 when cast.
                return (int) (displayWidth * 0.4935 / 21.85 * 3.878);

            default:
                return 0;
        }
    }

    /**
     * The floating button is hidden only for a logged-in user. The close broadcast and the
     * "close_ball" report happen every time.
     */
    public static void dismissUserCenter(Activity activity) {
        if (TheeOperate.isLogin()) {
            OperateProvider.getInstance().getFabController().hideFrom(FabController.ShowSource.USER_CENTER);
        }
        activity.sendBroadcast(new Intent(UserCenterNewHandler.closeAction));
        long curTime = System.currentTimeMillis();
        JSONObject dataJson = new JSONObject();
        try {
            // The duration is launchTime plus the current time minus lastTime, sent as a string.
            // If building the JSON fails, the error is logged and an empty object is reported.
            dataJson.put("duration", String.valueOf(EventId.EventAttribute.launchTime + curTime - EventId.EventAttribute.lastTime));
        } catch (Throwable e) {
            AlLog.e(e, "this is a user center dismiss method exception: %s", e.getMessage());
        }
        EventReport.reportEventWithData("close_ball", dataJson.toString());
    }

    /**
     * The receiver cancels the dialog, or finishes the activity when no dialog is given. The
     * caller keeps the returned receiver so it can pass it to unregisterCloseReceiver later.
     */
    public static BroadcastReceiver registerCloseReceiver(final Activity activity, final Dialog dialog) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    AlLog.e(e, "this is a user center register exception: %s", e.getMessage());
                }
            }
        };
        ReceiverCompat.registerReceiver(receiver, createCloseFilter());
        return receiver;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Here it is
     * swallowed, so calling this twice does no harm.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }
        try {
            activity.getApplication().unregisterReceiver(receiver);
        } catch (Throwable e) {
        }
    }

    /**
     * The listener is called at once with the current notchSize. On API 28+, with a window and no
     * cached size, the cutout is also measured after layout through post, because root insets are
     * only available once the view is attached. The listener is then called again with that value.
     * The first bounding rect is used: its height in portrait, its width in landscape.
     */
    public static void fetchNotchWidth(Window window, final AlListener<Integer> listener) {
        if (isAndroidPOrLater() && window != null && notchSize == 0) {
            final View decorView = window.getDecorView();

            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    // No insets, no cutout or no rects leaves notchSize at 0, so the next call
                    // measures again.
                    if (windowInsets == null) {
                        return;
                    }
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout == null) {
                        return;
                    }
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects.size() == 0) {
                        return;
                    }
                    final boolean isPortrait = TheeOperate.getOptions().isPortrait();
                    setNotchSize(isPortrait ? rects.get(0).bottom - rects.get(0).top : rects.get(0).right - rects.get(0).left);
                    listener.onFinished(new AlResult<>(AlResult.OK, getNotchSize()));
                }
            });
            listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
        } else {
            listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
        }

    }

    /**
     * Landscape windows draw their own bar backgrounds with a transparent navigation bar. On API
     * 29+ the system stops adding contrast scrims behind both bars.
     */
    public static void applyImmersiveWindow(Window window) {
        if (window == null) {
            return;
        }
        if (!TheeOperate.getOptions().isPortrait()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the main thread. Callbacks are then delivered on that thread.
     */
    public static void registerDisplayListener(Activity activity, CustomDisplayListener displayListener) {
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(displayListener, new Handler());
    }

    /**
     * Every callback is empty, so an instance of this class itself does nothing when the display
     * changes.
     */
    public static class CustomDisplayListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {

        }
    }
}
