package com.mivaria.operate.component.web;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;

/**
 * Use KeyboardMonitor to monitor whether the soft keyboard is popped.
 */
public class KeyboardMonitor {

    /**
     * Height change in pixels that counts as the keyboard opening or closing; smaller changes are
     * treated as ordinary layout shifts.
     */
    public static final int MIN_KEYBOARD_HEIGHT_DIFF = 200;

    public final View decorView;
    public OnChangedListener changedListener;

    public boolean keyboardShown;
    public int lastVisibleHeight;
    /**
     * Largest baseline seen so far, only reported through getMaxVisibleHeight and not used in
     * detection.
     */
    public int maxVisibleHeight;
    public int keyboardHeight;

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * You can use this constructor:
     * <p/>
     * <pre>
     *  KeyboardMonitor keyboardMonitor = new KeyboardMonitor(this.getWindow(), forcePortrait);
     *  keyboardMonitor.setOnChangedListener(new KeyboardMonitor.OnChangedListener() {
     *      &#064;Override
     *      public void onKeyboardChanged(boolean isShown, int height) {
     *          // DO SOMETHING HERE
     *      }
     *  });
     * </pre>
     */
    public KeyboardMonitor(Window window, boolean forcePortrait) {
        // A fullScreenHeight of 0 means the first layout pass supplies the baseline.
        this(window, forcePortrait, 0);
    }

    /**
     * You can use this constructor:
     * <p/>
     * <pre>
     *  KeyboardMonitor keyboardMonitor = new KeyboardMonitor(this.getWindow(), fullScreenHeight);
     *  keyboardMonitor.setOnChangedListener(new KeyboardMonitor.OnChangedListener() {
     *      &#064;Override
     *      public void onKeyboardChanged(boolean isShown, int height) {
     *          // DO SOMETHING HERE
     *      }
     *  });
     * </pre>
     *
     * @param fullScreenHeight If full-screen height is not fixed,
     *                         you can set fixed full-screen height by setting this parameter.
     */
    public KeyboardMonitor(Window window, int fullScreenHeight) {
        this(window, false, fullScreenHeight);
    }

    /**
     * You can use this constructor:
     * <p/>
     * <pre>
     *  KeyboardMonitor keyboardMonitor = new KeyboardMonitor(this.getWindow(), forcePortrait, fullScreenHeight);
     *  keyboardMonitor.setOnChangedListener(new KeyboardMonitor.OnChangedListener() {
     *      &#064;Override
     *      public void onKeyboardChanged(boolean isShown, int height) {
     *          // DO SOMETHING HERE
     *      }
     *  });
     * </pre>
     *
     * @param fullScreenHeight If full-screen height is not fixed,
     *                         you can set fixed full-screen height by setting this parameter.
     */
    public KeyboardMonitor(final Window window, final boolean forcePortrait, final int fullScreenHeight) {
        // Nothing is observed until setOnChangedListener registers the layout listener.
        decorView = window.getDecorView();
        lastVisibleHeight = fullScreenHeight;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();

                // With no baseline yet, the first pass only records the visible height and fires
                // no event.
                if (lastVisibleHeight == 0) {
                    lastVisibleHeight = visibleHeight;
                    return;
                }

                if (maxVisibleHeight < lastVisibleHeight) {
                    maxVisibleHeight = lastVisibleHeight;
                }

                boolean isPortrait = forcePortrait || TheeOperate.getOptions().isPortrait();
                int statusBarHeight = NotchScreenCompat.getStatusBarHeight((Context) window.getContext());
                int navHeight = NotchScreenCompat.getNavigationBarHeight((Context) window.getContext());
                // The status bar height only counts on screens with a cutout while in portrait.
                if (!NotchScreenCompat.hasCutout()) {
                    statusBarHeight = 0;
                } else {
                    if (isPortrait) {
                    } else {
                        statusBarHeight = 0;
                    }
                }

                int expectFullScreenHeight = getScreenHeight(window);

                // the navigation bar height only counts in landscape, and only when it is at most 90
                if (isPortrait) {
                    navHeight = 0;
                } else {
                    if (navHeight > 90) {
                        navHeight = 0;
                    }
                }


                // In landscape, a baseline taller than the real screen height is treated as stale;
                // it is reset to the current visible height and the pass is skipped.
                if (!isPortrait) {
                    int validLastVisibleHeight = lastVisibleHeight - statusBarHeight;
                    if (validLastVisibleHeight > expectFullScreenHeight) {
                        lastVisibleHeight = visibleHeight;
                        return;
                    }
                }

                if (lastVisibleHeight == visibleHeight) {
                    return;
                }

                // Example: baseline 2000, visible 1100, navHeight 0 gives 900 > 200, so shown is
                // reported with 900 and the baseline becomes 1100.
                keyboardHeight = lastVisibleHeight - visibleHeight + navHeight;
                if (keyboardHeight > MIN_KEYBOARD_HEIGHT_DIFF) {
                    notifyKeyboardShown(keyboardHeight);
                    lastVisibleHeight = visibleHeight;
                } else {
                    // Example: visible grows from 1100 back to 2000, so hidden is reported with
                    // 900. Changes of 200 or less leave the baseline as it was.
                    if (visibleHeight - lastVisibleHeight > MIN_KEYBOARD_HEIGHT_DIFF) {
                        if (changedListener != null) {
                            keyboardShown = false;
                            changedListener.onKeyboardChanged(false,
                                    visibleHeight - lastVisibleHeight + navHeight);
                        }
                        lastVisibleHeight = visibleHeight;
                    }
                }
            }
        };
    }

    /**
     * If the keyboard was last reported shown, the listener gets one final hidden event with its
     * last height so it can restore its layout.
     */
    public void release() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (changedListener != null) {
            if (keyboardHeight > 0 && keyboardShown) {
                changedListener.onKeyboardChanged(false, keyboardHeight);
            }
        }
        changedListener = null;
    }

    public final void notifyKeyboardShown(int height) {
        if (changedListener != null) {
            keyboardShown = true;
            changedListener.onKeyboardChanged(true, height);
        }
    }

    public final int getScreenHeight(Window window) {
        WindowManager wm = window.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * @return max visible height with Pixel.
     */
    public int getMaxVisibleHeight() {
        return maxVisibleHeight;
    }

    /**
     * Set listener to listen the size change of the soft keyboard.
     *
     * @param listener the OnChangedListener
     */
    public void setOnChangedListener(OnChangedListener listener) {
        // Detection starts on the next global layout pass after this call.
        changedListener = listener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public interface OnChangedListener {
        void onKeyboardChanged(boolean isShown, int height);
    }
}
