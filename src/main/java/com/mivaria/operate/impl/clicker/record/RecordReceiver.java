/*
 * Owns a control bar created on first use, one EventHandler, and the window it hooked. show
 * creates the bar once, shows it and hooks the activity's window, while hide dismisses the bar and
 * unhooks only when quitting. Every other method forwards to the bar when it exists and does
 * nothing before the first show.
 */
package com.mivaria.operate.impl.clicker.record;

import android.app.Activity;
import android.view.View;
import android.view.Window;

/**
 * 录制模式的界面控制：显示/隐藏录制控制条（{@link FloatingControlRecord}），并在游戏窗口上挂
 * {@link WindowCallbackProxy}，让 {@link EventHandler} 收到游戏的触摸。与连点模式的 ContinuousClick 对应。
 */
public class RecordReceiver {

    public FloatingControlRecord floatingControl;
    public final EventHandler eventHandler = new EventHandler();
    /**
     * The window last hooked, kept so detachRecorder can restore its callback later. It is null
     * whenever no window is hooked.
     */
    public Window window;

    /**
     * @param notImageMode 直接显示控制条（不显示引导），保存按钮隐藏
     */
    public void show(Activity activity, boolean notImageMode) {
        if (floatingControl == null) {
            floatingControl = new FloatingControlRecord();
        }
        floatingControl.show(activity, notImageMode);
        // Hooking again replaces only the handler of an existing proxy, so repeated show calls do
        // not stack proxies.
        attachRecorder(activity);
    }

    /**
     * @param fromQuit true 为退出录制：移除控制条并摘掉触摸代理；否则只隐藏控制条
     */
    public void hide(Activity activity, boolean fromQuit) {
        if (floatingControl != null) {
            floatingControl.dismiss(fromQuit);
        }
        if (fromQuit) {
            detachRecorder();
        }
    }

    /**
     * 控制条已显示；刚点了“开始”（录制中、尚未计时、未结束也未停止）时开始计时，触摸从此被录下
     */
    public void setControlShown(boolean shown) {
        if (floatingControl == null) return;
        floatingControl.setAttached(shown);
        // Once timing is true, later calls only update the attached state, so the timer starts
        // once per recording.
        if (shown && FloatingControlRecord.recording() && !FloatingControlRecord.timing
                && !FloatingControlRecord.hasSaved() && !FloatingControlRecord.isStopped()) {
            floatingControl.startTimer(false);
        }
    }

    /**
     * 收起执行次数与倒计时
     */
    public void clearLayout() {
        if (floatingControl == null || floatingControl.clickTimesLayout == null) return;
        floatingControl.clickTimesLayout.setVisibility(View.GONE);
        floatingControl.countdownText.setVisibility(View.GONE);
    }

    /**
     * 回放结束：控制条回到可执行状态
     */
    public void pause() {
        if (floatingControl != null) {
            floatingControl.resetRecord();
        }
    }

    /**
     * 载入已录制的方案：控制条直接进入可执行状态
     */
    public void resume() {
        if (floatingControl != null) {
            floatingControl.startRecording();
        }
    }

    /**
     * 开始回放：控制条切到停止按钮
     */
    public void stopControl() {
        if (floatingControl != null) {
            floatingControl.pauseRecord();
        }
    }

    public void updateConfig(boolean timerWaitState, String waitString, boolean loopStarted, int loopTime, int currentLoopTime) {
        if (floatingControl != null) {
            floatingControl.updateCountdown(timerWaitState, waitString, loopStarted, loopTime, currentLoopTime);
        }
    }

    public boolean isRecording() {
        // recording() is static state, so this also requires that this receiver has created its
        // bar.
        return floatingControl != null && FloatingControlRecord.recording();
    }

    public boolean isControlShowing() {
        return floatingControl != null && floatingControl.recordView != null
                && floatingControl.recordView.getVisibility() == View.VISIBLE;
    }

    public final void attachRecorder(Activity activity) {
        Window target = activity.getWindow();
        Window.Callback current = target.getCallback();
        // When the outermost callback is already a proxy, only its handler is swapped in.
        if (current instanceof WindowCallbackProxy) {
            ((WindowCallbackProxy) current).setEventHandler(eventHandler);
        } else {
            target.setCallback(new WindowCallbackProxy(current, eventHandler));
        }
        window = target;
    }

    public final void detachRecorder() {
        if (window == null) return;
        Window.Callback current = window.getCallback();
        // The callback is restored only while the proxy is still the window's outermost callback.
        // If it is not, only the window reference is cleared.
        if (current instanceof WindowCallbackProxy) {
            WindowCallbackProxy proxy = (WindowCallbackProxy) current;
            proxy.clearEventHandler();
            // proxy.callback is the callback the proxy wrapped in attachRecorder.
            window.setCallback(proxy.callback);
        }
        window = null;
    }
}
