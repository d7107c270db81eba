/*
 * Progress dialog that dims its window by the entity transparency and reapplies a circular
 * progress style whenever focus changes. It can notify a listener once a countdown set by
 * entity.getLast() is reached. The constructor starts the countdown. The timer is released either
 * by the tick that meets the condition or by the delayed dismiss, and releaseTimer returns early
 * once the fields are null.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivaria.operate.anti.entity.LoadingEntity;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.progress.CircleProgressController;

public class LoadingDialog extends ProgressDialog {

    public final LoadingEntity entity;

    public LoadingDialog(Activity activity, LoadingEntity entity, AlListener<Void> listener) {
        super(activity, entity.getContent());
        this.entity = entity;

        startCountdown(listener);
    }

    @Override
    public void setupMessage() {
        setDimAmount(entity.getTransparency());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, reapplying the progress color to the dialog's progress
        // ImageView.
        CircleProgressController.apply((ImageView) findViewById(Res.id("thee_id_iv_cpb")), Res.getColor(Res.color("thee_color_progress")), 0);
    }

    @Override
    public void dismiss() {
        // The 800 ms delay also holds back releaseTimer, so the countdown can still fire between
        // the dismiss call and the actual close.
        new Handler().postDelayed(this::finishAndDismiss, 800);
    }

    private void finishAndDismiss() {
        releaseTimer();
        super.dismiss();
    }

    public TimeMachine timeMachine;
    public TimeMachine.AbsoluteConditionTask countdownTask;

    /**
     * Returns early when a timer already exists or getLast() is 0; with 0 the listener is never
     * called. The task's condition is getLast(), and the TimeMachine is built with 1L.
     */
    public final void startCountdown(AlListener<Void> listener) {
        if (timeMachine != null) {
            return;
        }

        if (entity.getLast() == 0) {
            return;
        }

        timeMachine = new TimeMachine(1L);
        countdownTask = new TimeMachine.AbsoluteConditionTask(entity.getLast()) {
            @Override
            public void onTick(boolean expired, long startTime, long now, long complete) {
                // Releases the timer before notifying, so a later dismiss finds both fields null
                // and skips the release.
                if (now >= condition) {
                    releaseTimer();
                    listener.onFinished(AlResult.OK);
                }
            }
        };
        timeMachine.addTask(countdownTask);
        timeMachine.start();
    }


    private void releaseTimer() {
        if (timeMachine == null || countdownTask == null) {
            return;
        }

        timeMachine.stop();
        timeMachine.removeTask(countdownTask);
        countdownTask = null;
        timeMachine = null;
    }

    private void setDimAmount(float dimValue) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimValue;
        window.setAttributes(params);
    }

}
