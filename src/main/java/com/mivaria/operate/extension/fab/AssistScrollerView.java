/*
 * Floating ball view that lives in its own window, which is added to and removed from the
 * WindowManager on the main thread. Touch events go to an AssistScrollerProcessor, which calls
 * back through the EventSource methods: onScroll moves the ball and pushes the new window
 * position, and onTap and onRelease are passed on to the OnEventListener. Two positions are kept.
 * posX/posY is the logical spot, which may hang half a ball off screen. layoutParams.x/y is the
 * window spot, which is clamped fully on screen. Scrolling has no effect until attach runs, and
 * the screen size fields feed the clamps, the snapping and the saved percentages.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.List;

class AssistScrollerView extends AssistBallView implements EventSource, AssistLifeCycleManger.OnScreenChangedObserver {

    /**
     * Window parameters built once in the constructor; moveTo writes the clamped position into x
     * and y, and updateViewLayout pushes them to the WindowManager.
     */
    public final WindowManager.LayoutParams layoutParams;
    public final WindowManager windowManager;
    public final AssistScrollerProcessor processor = new AssistScrollerProcessor(this);

    /**
     * Logical position of the ball's top-left corner, kept within half a ball of the screen (see
     * moveTo); the processor reads it through getPosX and getPosY.
     */
    public int posX;
    public int posY;

    /**
     * Usable screen size from LayoutParamUtils.getUsableSize, replaced in onScreenChanged when the
     * matching top activity reports a new size.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Window position last sent to the WindowManager; onScroll skips updateViewLayout while it
     * matches, as when the ball is dragged past an edge and only posX/posY change.
     */
    public int lastLayoutX;
    public int lastLayoutY;

    /**
     * Set true by attach as soon as the add is posted, before the window exists; the posted block
     * resets it if addView throws. onScroll does nothing while it is false.
     */
    public boolean attached;

    /**
     * Main-thread handler, so addView and removeViewImmediate run on the UI thread whichever
     * thread calls attach or detach.
     */
    public final Handler handler;


    public AssistScrollerView(Context context, Conf conf) {
        super(context, conf);
        this.layoutParams = LayoutParamUtils.createLayoutParams(context);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> pair = LayoutParamUtils.getUsableSize(context);
        this.screenWidth = pair.first;
        this.screenHeight = pair.second;
        attached = false;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onConfigChanged(Context newConfig, boolean isPortrait) {
    }

    @Override
    public void onScroll(final int dx, final int dy) {
        if (!attached) {
            return;
        }
        // Adds the delta to posX/posY, then moveTo clamps both; with a 1080-wide screen and a 120
        // px ball, dragging to x = -100 leaves posX at -60 and layoutParams.x at 0.
        moveTo(posX += dx, posY += dy);
        // The processor derives snap direction, offset and fraction from the new logical position,
        // and the view takes them as its drawing mode and offset.
        processor.computeSnap(posX, posY);
        this.mode = processor.snapDirection;
        this.updateOffset(processor.snapOffset, processor.snapFraction);
        if (lastLayoutX != layoutParams.x || lastLayoutY != layoutParams.y) {
            lastLayoutX = layoutParams.x;
            lastLayoutY = layoutParams.y;
            try {
                // Any failure here is logged and the drag goes on.
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Throwable e) {
                AlLog.e(e, "this is a ball move exception: %s", e.getMessage());
            }
        }
    }

    @Override
    public void onRelease() {
        if (eventListener != null) {
            eventListener.onHide();
        }
        // The listener hears onHide on every release, before the view's idle state is reset.
        resetIdle();
    }

    @Override
    public void onTap() {
        if (eventListener != null) {
            eventListener.onTap();
        }
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getPosX() {
        return posX;
    }

    @Override
    public int getPosY() {
        return posY;
    }

    public void attach() {
        final Activity activity = OperateProvider.getInstance().getActivity();
        // Leaves the window alone when already attached or when the provider has no valid
        // activity, but still snaps below.
        if (!attached && AlChecker.isActivityValid(activity)) {
            try {
                // This window manager is only logged next to the view's own one, so their hash
                // codes can be compared.
                final WindowManager m = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);

                handler.post(() -> {
                    try {
                        windowManager.addView(AssistScrollerView.this, layoutParams);
                    } catch (Throwable e) {
                        attached = false;
                        AlLog.e(e, "this is a ball attach exception: %s", e.getMessage());
                        return;
                    }
                    AlLog.v("[FAB] %s:%s, [%s, %s]",
                            windowManager.hashCode(), m.hashCode(), layoutParams.x, layoutParams.y);
                });
                attached = true;
            } catch (Throwable e) {
                AlLog.e(e, "this is a ball attach exception: %s", e.getMessage());
            }
        }

        // always snap to an edge so the position stays valid
        processor.snapToEdge();
    }

    public boolean isAttached() {
        return attached;
    }

    public void resetProcessor() {
        processor.snapToEdge();
    }

    public void detach(boolean keepListener) {

        // Detaching twice does nothing; the processor is stopped and attached cleared at once,
        // while the window removal waits on the main thread.
        if (!attached) {
            return;
        }

        processor.stop();

        attached = false;
        // Keeping the listener lets onScreenChanged still react while detached, since it only
        // returns early when attached is false and the listener is null.
        if (!keepListener) {
            eventListener = null;
        }
        handler.post(() -> {
            try {
                windowManager.removeViewImmediate(AssistScrollerView.this);
            } catch (Throwable e) {
                AlLog.e(e, "this is a ball remove exception: %s", e.getMessage());
            }
        });
    }

    public void restorePosition() {
        // Position is stored as fractions of the screen size, so it carries over a size change; -1
        // marks a value never saved.
        final float pctX = SdkPreference.instance(this.getClass().getName()).getFloat("pctX", -1f);
        final float pctY = SdkPreference.instance(this.getClass().getName()).getFloat("pctY", -1f);
        int x = (int) (screenWidth * pctX);
        int y = (int) (screenHeight * pctY);
        // With nothing saved, the ball starts on the left edge one seventh down in portrait
        // (screen 2000 tall, ball 120: 1880 / 7 = 268 px plus 6 dp), or on the top edge one
        // seventh across in landscape.
        if (pctX == -1f && pctY == -1f) {
            if (TheeOperate.getOptions().isPortrait()) {
                moveTo(0, ((screenHeight - getSize()) / 7) + Res.dip2px(6.0F));
            } else {
                moveTo(((screenWidth - getSize()) / 7), 0);
            }
        } else {
            // moveTo clamps, so a fraction saved on a larger screen still lands on screen.
            moveTo(x, y);
        }
    }


    public void savePosition() {

        // Saves the clamped window position, not posX/posY; x = 540 on a 1080-wide screen stores
        // 0.5.
        float pctX = layoutParams.x / (float) screenWidth;
        float pctY = layoutParams.y / (float) screenHeight;
        SdkPreference.instance(this.getClass().getName()).putFloat("pctX", pctX).apply();
        SdkPreference.instance(this.getClass().getName()).putFloat("pctY", pctY).apply();
    }

    @Override
    public void scrollBy(final int v) {
        // The processor passes an alpha value through this EventSource method, and the view draws
        // with it.
        setDrawAlpha(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the processor, which decides whether the event is consumed.
        return processor.handleTouch(event);
    }

    /**
     * Static accessor used by the delayed snap in onScreenChanged.
     */
    public static AssistScrollerProcessor getProcessor(AssistScrollerView view) {
        return view.processor;
    }

    public void setEventListener(OnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public OnEventListener eventListener;

    public interface OnEventListener {
        void onTap();

        void onHide();
    }

    /**
     * Sets both positions from the same request, then clamps each to its own range: window x in
     * [0, screenWidth - size], logical x in [-size/2, screenWidth - size/2], and likewise for y.
     */
    public final void moveTo(int x, int y) {
        final WindowManager.LayoutParams p = layoutParams;
        posX = x;
        p.x = x;
        posY = y;
        p.y = y;
        int halfSize = getSize() / 2;
        int size = getSize();
        // clamp the window position to the screen
        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > (screenWidth - size)) {
            layoutParams.x = screenWidth - size;
        }
        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > (screenHeight - size)) {
            layoutParams.y = screenHeight - size;
        }
        // the logical position may leave the screen by half the ball size
        if (x < -halfSize) {
            posX = -halfSize;
        } else if (x > screenWidth - halfSize) {
            posX = screenWidth - halfSize;
        }
        if (y < -halfSize) {
            posY = -halfSize;
        } else if (y > screenHeight - halfSize) {
            posY = screenHeight - halfSize;
        }
    }

    @Override
    public void onScreenChanged(int x, int y) {
        // Runs while attached, or after detach(true) has kept the listener.
        if (!attached && eventListener == null) {
            return;
        }
        // An unchanged size needs no work.
        if (x == screenWidth && y == screenHeight) {
            return;
        }
        // Only the top running task is checked; the new size is taken only when its top activity
        // has the same class as the provider's current activity, so size reports from other
        // screens are ignored.
        List<ActivityManager.RunningTaskInfo> taskInfoList = ((ActivityManager) OperateProvider.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (taskInfoList != null && taskInfoList.size() > 0) {
            ComponentName componentName = taskInfoList.get(0).topActivity;
            if (componentName != null) {
                if (componentName.getClassName().equals(OperateProvider.getInstance().getActivity().getClass().getName())) {
                    screenWidth = x;
                    screenHeight = y;
                    // Snaps at once with the new size, then once more 100 ms later on the calling
                    // thread's looper.
                    processor.snapToEdge();
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getProcessor(AssistScrollerView.this).snapToEdge();
                        }
                    }, 100L);
                }
            }
        }
    }
}
