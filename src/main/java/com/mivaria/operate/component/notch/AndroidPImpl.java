/*
 * Cutout support used from Android P on. Activity and dialog support are handed to the
 * support-package NotchScreenCompat, and window params get SHORT_EDGES mode. detectCutout shows an
 * invisible fullscreen probe dialog, reads its root window insets on a posted decor callback,
 * records in the static hasCutout whether a cutout exists and optionally passes its bounding rects
 * to a listener, then dismisses the probe, with a one-second fallback dismissal.
 */
package com.mivaria.operate.component.notch;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class AndroidPImpl {

    /**
     * Static so NotchScreenCompat.hasCutout can read it; stays false until a probe has read
     * non-null insets.
     */
    public static boolean hasCutout;

    public AndroidPImpl() {
    }

    public void supportActivity(Activity activity) {
        com.mivaria.operate.support.app.NotchScreenCompat.supportActivity(activity);
    }

    public final int getCutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public void supportDialog(Dialog dialog) {
        com.mivaria.operate.support.app.NotchScreenCompat.supportDialog(dialog);
    }

    public void applyCutoutMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = getCutoutMode();
    }

    /**
     * 用透明的全屏弹窗检测刘海，超时1秒后关闭弹窗
     */
    public void detectCutout(final Activity activity,
                             final AlListener<List<Rect>> listener,
                             final boolean notifyEnabled) {
        // The probe is already shown when returned, so its window is attached by the time the
        // posted read runs.
        final AbsDialog dialog = createProbeDialog(activity);
        final Window win = dialog.getWindow();
        if (win != null) {
            final View decor = win.getDecorView();
            final AtomicBoolean dismissed = new AtomicBoolean(false);
            // Posting defers the read until the decor has been attached and laid out; if
            // getRootWindowInsets still returns null, hasCutout keeps its old value and the
            // listener is not called.
            decor.post(new Runnable() {
                @Override
                public void run() {
                    final WindowInsets insets = decor.getRootWindowInsets();
                    if (insets != null) {
                        hasCutout = insets.getDisplayCutout() != null;
                        // With notifyEnabled false the listener may be null and is never touched.
                        if (notifyEnabled) {
                            notifyCutout(insets.getDisplayCutout(), listener);
                        }
                    }
                    dialog.dismiss();
                    dismissed.set(true);
                }
            });
            // Fallback on the main thread after 1000 ms in case the posted read never ran; the
            // AtomicBoolean skips a second dismiss when it did.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissed.get()) {
                        dialog.dismiss();
                    }
                }
            }, 1000);
        }
    }

    public final AbsDialog createProbeDialog(Activity activity) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(FrameLayout.LayoutParams.MATCH_PARENT)
                .theme(Res.style("thee.Operate.Theme.Dialog.Fullscreen"))
                .layout(Res.layout("thee_ope_support_dialog_confirm_message"));
        AbsDialog dialog = new AbsDialog(activity, builder) {
            @Override
            public void setupMessage() {

            }

            @Override
            public void setupContent() {

            }
        };
        WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
        // Alpha 0 keeps the probe invisible while it still receives insets, and SHORT_EDGES lets
        // its window extend into the cutout area.
        attrs.alpha = 0;
        applyCutoutMode(attrs);
        dialog.getWindow().setAttributes(attrs);
        dialog.show();
        return dialog;
    }

    public final void notifyCutout(DisplayCutout cutout, AlListener<List<Rect>> listener) {
        List<Rect> rectList = new ArrayList<Rect>();
        // A present cutout yields OK with its bounding rects; otherwise BAD with an empty list, so
        // callers check success before reading the rects.
        if (cutout != null) {
            rectList = cutout.getBoundingRects();
            listener.onFinished(new AlResult<List<Rect>>(AlResult.OK, rectList));
        } else {
            listener.onFinished(new AlResult<List<Rect>>(AlResult.BAD, rectList));
        }

    }
}
