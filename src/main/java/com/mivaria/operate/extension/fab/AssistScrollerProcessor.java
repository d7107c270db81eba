/*
 * Turns touch events from an EventSource into ball movement. handleTouch() records the down point,
 * then drags the ball by raw-coordinate deltas once past the touch slop. On release it asks the
 * source to reconfigure and starts a snap to an edge through the single AssistScrollerRunnable. A
 * GestureDetector catches single taps, forwards them to the source and marks the gesture as
 * handled so that no drag or snap follows. When a snap that began with a release finishes,
 * onScrollEnd() calls onRelease() on the source. computeSnap() separately turns a position into an
 * edge, an offset value and a fraction.
 */
package com.mivaria.operate.extension.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 悬浮球滚动动作委托处理类
 */
class AssistScrollerProcessor implements AssistScrollerRunnable.OnScrollerListener {

    /**
     * The field is static, yet each constructor assigns it from the source's context.
     */
    public static int touchSlop;
    public final AssistScrollerRunnable scroller; // 悬浮球唯一一个滚动器
    public final GestureDetector gestureDetector;
    public final EventSource source;

    public int downX, downY, lastX, lastY;
    public boolean dragging, released;
    public int snapDirection = AssistBallView.EDGE_LEFT, snapOffset; // 1 左, 2 右, 3 上, 4 下
    public float snapFraction;

    /**
     * 悬浮球滚动动作委托处理.
     *
     * @param source 绘制类,参考AssistScrollerView.
     */
    public AssistScrollerProcessor(EventSource source) {
        this.source = source;
        this.scroller = new AssistScrollerRunnable(source, this);
        this.touchSlop = ViewConfiguration.get(source.getContext()).getScaledTouchSlop();
        this.gestureDetector = new GestureDetector(source.getContext(), new GestureDetector.OnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                return false;
            }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                source.onTap();
                // The tap fires while the detector handles ACTION_UP. Setting dragging makes
                // handleTouch() return before its ACTION_UP branch, so a tap neither snaps nor
                // sets released.
                return dragging = true;
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
            @Override public void onLongPress(MotionEvent e) {}
            @Override public void onShowPress(MotionEvent e) {

            }
        });
    }

    /**
     * 判断悬浮球是否已经滑出屏幕。
     * @return 是否已经滑出屏幕
     */
    public final boolean isOutOfBounds() {
        final int x = source.getPosX();
        final int y = source.getPosY();
        final int halfSize = source.getSize() / 2;
        // Example: a size of 110 and a screen width of 1080 allow x from -55 to 1135.
        return x < -halfSize || x > source.getScreenWidth() + halfSize
                || y < -halfSize || y > source.getScreenHeight() + halfSize;
    }

    /**
     * 执行悬浮球自动滚动.
     */
    public void snapToEdge() {
        scroller.snapToEdge();
    }

    /**
     * 强制停止悬浮球自动滚动任务.
     */
    public void stop() {
        scroller.stop();
    }

    /*
     * for AssistScrollerRunnable.OnScrollerListener
     */

    @Override
    public void onScrollEnd() {
        // released is set only on ACTION_UP, so a snap started another way ends without
        // onRelease(). Clearing the flag limits the call to once per release.
        if (released) {
            source.onRelease();
            released = false;
        }
    }

    /*
     * =========智能贴边逻辑=========
     */

    /**
     * 计算悬浮球边缘定位位置
     *
     * @param x 悬浮球x坐标
     * @param y 悬浮球y坐标
     */
    public void computeSnap(int x, int y) { // 计算粘性球边缘位置
        // Edges are tried top, bottom, left, right, so a corner takes the first match. Inside all
        // four edges, snapDirection keeps its old value and offset and fraction are 0. Left
        // applies only above five sixths of the screen height, and bottom sets only the fraction.
        int size = source.getSize();
        int halfSize = size >> 1;
        int w = 0, h = 0;

        snapFraction = 0;
        snapOffset = 0;
        if (y <= 0) { // fit top.
            snapDirection = AssistBallView.EDGE_TOP;
            h = y;
            snapOffset = (int) (h * 180.0f / halfSize);
            snapFraction = Math.abs(snapOffset / 180.0f);
        } else if (y >= source.getScreenHeight() - size) { // fit bottom.
            snapDirection = AssistBallView.EDGE_BOTTOM;
            h = y - source.getScreenHeight() + size;
            snapFraction = h / (float) halfSize;
        } else if (x <= 0 && y < source.getScreenHeight() * 5 / 6) { // fit left.
            snapDirection = AssistBallView.EDGE_LEFT;
            w = x;
            // Example: size 110 and x -22 give offset 36 and fraction 0.4.
            snapOffset = (int) (-w * 90.0f / halfSize);
            snapFraction = Math.abs(snapOffset / 90.0f);
        } else if (x >= source.getScreenWidth() - size) { // fit right.
            snapDirection = AssistBallView.EDGE_RIGHT;
            // Example: width 1080, size 110 and x 1000 put the ball 30 px past the limit, giving
            // offset -49 and a fraction of about 0.55.
            snapOffset = (int) ((x - source.getScreenWidth() + size) * -90.0f / halfSize);
            w = x - source.getScreenWidth() + size;
            snapFraction = w / (float) halfSize;
        }
    }

    /*
     * =========滚动管理逻辑=========
     */

    /**
     * 处理来自自动滚动视图的触摸事件
     *
     * @param event 触摸事件
     * @return 始终返回 true
     */
    public boolean handleTouch(MotionEvent event) {
        // A new touch cancels any snap, queued frame or pending hide, and resets dragging before
        // the detector sees the event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scroller.cancel();
            lastX = downX = (int) event.getRawX(); // store initial data.
            lastY = downY = (int) event.getRawY();
            dragging = false;
            source.scrollBy(255);
        }
        gestureDetector.onTouchEvent(event);
        if (dragging) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            final int x = (int) event.getRawX();
            final int y = (int) event.getRawY();
            // Deltas are measured from the previous event, but the slop test uses the total
            // distance from the down point. Example: with slop 16, moves to 10 px and then 20 px
            // drop the first move and shift the ball only 10 px on the second.
            final int dx = x - lastX;
            final int dy = y - lastY;
            lastX = x;
            lastY = y;
            //当移动的位置比规定的滑动阈值大，且控件的上下左右都没超出边界时，进行移动(重绘)
            final int abs = Math.max(Math.abs(x - downX), Math.abs(y - downY));
            if (abs > touchSlop) {
                if (!isOutOfBounds()) {
                    source.onScroll(dx, dy);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            released = true;
            // onConfigChanged() runs before snapToEdge() reads the source's size and position.
            source.onConfigChanged(source.getContext(), false);
            snapToEdge();
        }
        return true;
    }

}
