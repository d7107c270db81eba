/*
 * Ties one floating ball to its host Activity. The constructor builds the scroller view and the
 * lifecycle manager only when the activity passes the validity check. create() then restores the
 * saved position, registers for lifecycle callbacks and attaches the view. destroy(), also reached
 * through onActivityLeft(), saves the position, detaches the view and unregisters. Taps reach the
 * listener, and lifecycle events feed onUsageChanged(), which keeps open time in elapsed and
 * mirrors it into EventId.EventAttribute.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mivaria.operate.action.VendingDownloadController;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;

/**
 * 功能代理类。
 */
class AssistBallProxy implements IProxy, AssistLifeCycleManger.OnLifeCycleCallbacks, AssistScrollerView.OnEventListener {

    public long startTime;
    public boolean resumePending;
    public boolean paused;

    public final Handler handler;
    public AssistLifeCycleManger lifeCycle; // fixed once
    public int activityHash;

    public AssistScrollerView scrollerView;

    public AssistBall.OnAssistBallEventListener listener;

    public long elapsed; // 球体打开时间总长


    /**
     * If the check fails, lifeCycle and scrollerView stay null, so create() and the view calls
     * without a null check need a valid activity.
     */
    public AssistBallProxy(AssistBall.Builder builder) {
        this.handler = new Handler(Looper.getMainLooper());
        Activity activity = builder.activity;
        if (AlChecker.isActivityValid(activity)) {
            lifeCycle = new AssistLifeCycleManger(activity);
            activityHash = activity.hashCode();
            scrollerView = AssistBallView.newBuilder(activity)
                    .createScroller();
        }
    }

    @Override
    public void destroy() {
        // Usage is closed before teardown; lifeCycle is unregistered inside the view check because
        // the constructor sets both fields together.
        onUsageChanged(false, false);
        if (scrollerView != null) {
            if (scrollerView.isAttached()) {
                scrollerView.savePosition();
            }
            scrollerView.detach(false);
            lifeCycle.unregister();
        }
    }

    @Override
    public void create() {
        if (scrollerView.isAttached()) return; // repeat create.
        scrollerView.restorePosition();

        lifeCycle.register(this);

        scrollerView.setEventListener(this);
        scrollerView.attach();
    }

    @Override
    public void onTap() {
        // Without a listener a tap changes nothing: usage does not start and the install dialog is
        // not checked.
        if (listener != null) {
            onUsageChanged(true, false);
            listener.onBallClick();
            VendingDownloadController.showInstallDialogIfNeeded();
        }
    }

    @Override
    public void onHide() {
        scrollerView.savePosition();
    }

    public int getActivityHash() {
        return activityHash;
    }

    public void hide() {
        if (scrollerView == null || handler == null) {
            return;
        }
        // Work is posted to the main looper so that hide() and show() can be called from other
        // threads; both return early when construction left the view null.
        handler.post(() -> {
            scrollerView.setVisibility(View.GONE);
            scrollerView.detach(true);
        });
    }

    public boolean isShowing() {
        return scrollerView.isAttached();
    }

    public void bindRedDot() {
        RedDotProvider.getInstance().startPolling(scrollerView);
    }

    public void show() {
        if (scrollerView == null || handler == null) {
            return;
        }
        handler.post(() -> {
            scrollerView.setVisibility(View.VISIBLE);
            scrollerView.attach();
            scrollerView.resetProcessor();
        });
    }

    public void markStopped() {
        paused = true;
    }

    @Override
    public void setListener(AssistBall.OnAssistBallEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityLeft(Activity activity) {
        destroy();
    }

    @Override
    public void onUsageChanged(boolean isOpened, boolean fromStop) {
        // Opening stamps startTime and lastTime. Closing does nothing unless markStopped() has set
        // paused. A close from a lifecycle stop with resumePending set adds now minus startTime to
        // elapsed and restarts the clock; any other close zeroes elapsed and launchTime and clears
        // paused. Example: startTime 1000, now 4000 and elapsed 500 give launchTime 3500.
        if (isOpened) {
            EventId.EventAttribute.lastTime = startTime = System.currentTimeMillis();
        } else if (paused) {
            long now = System.currentTimeMillis();
            if (!fromStop || !resumePending) {
                elapsed = 0;
                EventId.EventAttribute.launchTime = 0L;
                paused = false;
            } else {
                EventId.EventAttribute.launchTime = elapsed = elapsed + now - startTime;
                EventId.EventAttribute.lastTime = startTime = System.currentTimeMillis();
                resumePending = false;
            }
        }
    }


    /* =========屏幕事件监听========= */

    @Override
    public void onScreenChanged(int w, int h) {
        scrollerView.onScreenChanged(w, h);
    }

    public void setLogo(Bitmap bitmap) {
        AssistBallView view = this.scrollerView;
        if (view != null) {
            view.setIconBitmap(bitmap);
        }
    }
}
