/*
 * Counts foreground play time in five-second samples driven by a TimeMachine, and skips samples
 * while an anti-addiction popup is showing. Each active sample does three things: it adds to an
 * in-memory duration, adds the same seconds to per-user stored time, and reports the running total
 * to the listener about once per configured interval. start reads the interval from config and
 * resets before creating a new timer. reset zeroes the count and stops any earlier timer.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

class AntiForegroundTask {

    public static final int SAMPLE_INTERVAL = 5; // in sec
    public long durationSec;
    public int intervalSec;
    public final AntiPresenter presenter;

    public TimeMachine timeMachine;

    public AntiForegroundTask(AntiPresenter presenter) {
        this.presenter = presenter;
    }

    public void start(final AlListener<Long> listener) {
        // The interval must be positive, since a zero value makes the modulo below throw
        // ArithmeticException.
        intervalSec = OperateProvider.getInstance().getConfigModel().anti.interval;

        reset();

        timeMachine = new TimeMachine(SAMPLE_INTERVAL);
        timeMachine.setObserver((appSec, sdkSec, appDate, sdkDate) -> {
            AlLog.v("isShowing:" + presenter.isAntiActive());
            // 如果弹窗正在显示，则不能累计时间
            if (presenter.isAntiActive()) {
                return;
            }
            AlLog.v("activeSec:" + sdkSec + ",mInterval:" + intervalSec + ",uid:" + OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid());

            // 任务状态
            if (timeMachine.isActive()) {
                durationSec += SAMPLE_INTERVAL;
                AlLog.v("duration:" + durationSec);
                // 上报一部分时间
                if (durationSec % intervalSec < SAMPLE_INTERVAL) {
                    listener.onFinished(new AlResult<>(AlResult.OK, durationSec));
                }

                // 按用户累加存储前台时长
                AntiSharedPreferences.addInt(OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid(), SAMPLE_INTERVAL);
            }
        });
        timeMachine.start();
    }

    public void reset() {
        durationSec = 0;

        // Stopping the old timer keeps a restart from leaving two timers counting.
        if (timeMachine != null) timeMachine.stop();
    }

    public void setInterval(int interval) {
        this.intervalSec = interval;
    }
}
