/*
 * Animates the ball with a Scroller by reposting itself on the source; each run() passes the
 * change since the last frame to source.onScroll() until the scroller finishes. snapToEdge() picks
 * an edge and starts a slide to it. When that slide ends, run() schedules hideRunnable after
 * RESTART_DELAY and notifies the listener. The hide then slides the ball half its size further
 * past the same edge. cancel() and stop() remove queued frames and the pending hide.
 */
package com.mivaria.operate.extension.fab;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;

/**
 * 悬浮球滚动动画管理类
 */
class AssistScrollerRunnable implements Runnable {

    public static final int MIN_DURATION = 100;
    public static final int RESTART_DELAY = 1000;

    public interface OnScrollerListener {
        void onScrollEnd();
    }

    public final Scroller scroller;
    public final EventSource source;
    public final OnScrollerListener listener;

    /**
     * snapActive becomes true in startScroll() and is reset by hideToEdge(), so only the end of an
     * edge snap schedules the hide. active is set by any scroll and cleared only by stop().
     */
    public boolean snapActive, active;
    public int lastScrollX, lastScrollY;
    public int snapEdge = AssistBallView.EDGE_LEFT; // 1 左, 2 右, 3 上, 4 下


    /**
     * 悬浮球滚动动作.
     *
     * @param source 事件源
     * @param listener 滚动事件监听
     */
    public AssistScrollerRunnable(EventSource source, OnScrollerListener listener) {
        this.listener = listener;
        this.scroller = new Scroller(source.getContext(), new AccelerateDecelerateInterpolator());
        this.source = source;
    }

    /**
     * 执行智能贴边(自动隐入边缘).
     */
    public void snapToEdge() {
        // The top edge applies when the ball centre is above screenHeight / 6 and the bottom edge
        // when it is below 5/6 of screenHeight; otherwise left or right by which half holds x. For
        // top and bottom, x is clamped into [0, screenWidth - size].
        int ball = source.getSize() / 2;
        int x = source.getPosX();
        int y = source.getPosY();
        int screenWidth = source.getScreenWidth();
        int screenHeight = source.getScreenHeight();
        int maxX = 0;
        int xChange;
        int yChange;

        // Example: with screenHeight 1800 and size 110, the top edge applies when y < 245 and the
        // bottom edge when y > 1445.
        if (y + ball < screenHeight / 6) {
            snapEdge = AssistBallView.EDGE_TOP;
            if (x < 0) {
                xChange = -x;
            } else {
                maxX = screenWidth - 2 * ball;
                xChange = x > maxX ? maxX - x : 0;
            }
            // With a centred notch in portrait, a ball whose centre lies within half the notch
            // width of the screen middle stops at y = notchHeight instead of 0. This applies only
            // when the notch is wider than half the ball.
            if (NotchScreenCompat.isNotchCentered() && TheeOperate.getOptions().isPortrait()) {
                screenWidth = screenWidth / 2;
                if (NotchScreenCompat.getNotchWidth() > ball && ((x + ball < screenWidth + NotchScreenCompat.getNotchWidth() / 2 && x + ball > screenWidth) ||
                        (x + ball > screenWidth - NotchScreenCompat.getNotchWidth() / 2 && x + ball < screenWidth))) {
                    yChange = -y + NotchScreenCompat.getNotchHeight();
                    startScroll(xChange, yChange, computeDuration(y));
                    return;
                }
            }
            startScroll(xChange, -y, computeDuration(y));
        } else if (y + ball > screenHeight * 5 / 6) {
            snapEdge = AssistBallView.EDGE_BOTTOM;
            if (x < 0) {
                xChange = -x;
            } else {
                maxX = screenWidth - 2 * ball;
                xChange = x > maxX ? maxX - x : 0;
            }
            // Duration comes from the distance to the bottom, screenHeight - y.
            startScroll(xChange, screenHeight - 2 * ball - y, computeDuration(screenHeight - y));
        } else if (x < screenWidth / 2) {
            snapEdge = AssistBallView.EDGE_LEFT;
            // In landscape with a centred notch, the same test runs on y against half the height,
            // and a matching ball stops at x = notchHeight instead of 0.
            if (NotchScreenCompat.isNotchCentered() && !TheeOperate.getOptions().isPortrait()) {
                screenHeight = screenHeight / 2;
                if (NotchScreenCompat.getNotchWidth() > ball && ((y + ball < screenHeight + NotchScreenCompat.getNotchWidth() / 2 && y + ball > screenHeight) ||
                        (y + ball > screenHeight - NotchScreenCompat.getNotchWidth() / 2 && y + ball < screenHeight))) {
                    xChange = -x + NotchScreenCompat.getNotchHeight();
                    startScroll(xChange, 0, computeDuration(x));
                    return;
                }
            }
            startScroll(-x, 0, computeDuration(x));
        } else {
            snapEdge = AssistBallView.EDGE_RIGHT;
            // The ball slides to x = screenWidth - 2 * ball, and the duration is based on
            // screenWidth - x.
            startScroll(screenWidth - 2 * ball - x, 0, computeDuration(screenWidth - x));
        }
    }

    /**
     * Stops the scroller at once and removes both the frame runnable and the pending hide; active
     * is left unchanged.
     */
    public void cancel() {
        source.removeCallbacks(hideRunnable);
        scroller.forceFinished(true);
        source.removeCallbacks(this);
    }

    /**
     * 强制停止当前滚动任务.
     */
    public void stop() {
        cancel();
        source.removeCallbacks(hideRunnable);
        active = false;
    }

    /**
     * Clearing first leaves at most one hide pending.
     */
    public final void scheduleHide() {
        cancel();
        source.postDelayed(hideRunnable, RESTART_DELAY);
    }

    @Override
    public void run() {
        // The scroller starts at 0,0, so each frame passes the change since lastScrollX and
        // lastScrollY rather than an absolute position.
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            source.onScroll(x - lastScrollX, y - lastScrollY);
            //必须调用该方法，否则不一定能看到滚动效果
            source.post(this);
            lastScrollX = x;
            lastScrollY = y;
        } else {
            source.removeCallbacks(this);
            // A finished snap schedules the hide and then calls onScrollEnd(). A finished hide
            // slide does neither, because hideToEdge() cleared snapActive.
            if (snapActive) {
                scheduleHide();
                listener.onScrollEnd();
            }
        }
    }

    /**
     * Example: 400 px takes 125 ms, while 200 px gives 62.5 ms, which is raised to MIN_DURATION,
     * 100 ms.
     */
    public final int computeDuration(int pixels) { // simulate 800px in 250ms.
        float duration = Math.abs(pixels) * 1.0f / 800 * 250;
        return Math.max((int) duration, MIN_DURATION);
    }

    public final void startScroll(int x, int y, int duration) {
        if (!active) active = true;
        // cancel() drops any running animation, queued frame and pending hide. The frame baseline
        // is then reset to match the scroller's 0,0 start.
        cancel();
        scroller.startScroll(0, 0, x, y, duration);
        source.post(this);
        lastScrollX = 0;
        lastScrollY = 0;
        snapActive = true;
    }

    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideToEdge();
        }
    };

    public final void hideToEdge() {
        source.scrollBy(178);
        int halfSize = source.getSize() / 2;
        final int duration = MIN_DURATION;
        // Each edge slides by half the ball size over MIN_DURATION; an unknown snapEdge starts
        // nothing. Clearing snapActive after startScroll() keeps the end of this slide from
        // scheduling another hide or calling onScrollEnd().
        switch (snapEdge) {
            case AssistBallView.EDGE_LEFT: // left
                startScroll(-halfSize, 0, duration);
                break;
            case AssistBallView.EDGE_RIGHT: // right
                startScroll(halfSize, 0, duration);
                break;
            case AssistBallView.EDGE_TOP: // top
                startScroll(0, -halfSize, duration);
                break;
            case AssistBallView.EDGE_BOTTOM: // bottom
                startScroll(0, halfSize, duration);
                break;
            default:
                break;
        }
        snapActive = false;

    }

}
