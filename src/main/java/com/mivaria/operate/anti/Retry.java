/*
 * Throttles retries with process-wide static state. checkNetwork first probes the configured check
 * API, and the checking flag keeps it to one probe at a time. On success it sets requesting and
 * moves on to tryRetry, which grants a retry only when no countdown is running and then starts a
 * new one. A granted retry gets AlResult.OK; a refused one gets AlResult.BAD and a toast.
 */
package com.mivaria.operate.anti;

import android.os.CountDownTimer;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

class Retry {

    public static int waitSeconds;
    public static CountDownTimer timer;
    public static boolean checking;
    public static boolean requesting;
    public static int retryCount;

    public static void retry(AlListener<Void> listener) {
        tryRetry(listener);
    }

    public static void tryRetry(AlListener<Void> listener) {
        requesting = true;
        // A retry is granted only with no wait left and no timer; each grant after the first
        // countdown has finished shows an error toast, because retryCount is above 0 by then.
        if (waitSeconds <= 0 && timer == null) {
            if (retryCount > 0) {
                ActivityExt.toast(Res.string("thee_ope_request_error"));
            }
            startCountdown();
            listener.onFinished(AlResult.OK);
        } else {
            listener.onFinished(AlResult.BAD);
            ActivityExt.toast(Res.string("thee_ope_request_retry_frequent"));
        }
    }

    public static void startCountdown() {
        // The wait before the next retry grows by 5 seconds with each retry
        waitSeconds = 5 * retryCount + 15;
        timer = new CountDownTimer(waitSeconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                tickWaitSeconds();
            }

            @Override
            public void onFinish() {
                // The cap of 3 holds the wait at 30 seconds at most; nulling the timer lets
                // tryRetry grant the next retry.
                if (getRetryCount() < 3) {
                    incrementRetryCount();
                }
                getTimer().cancel();
                timer = null;
            }
        };
        timer.start();
    }

    public static int tickWaitSeconds() {
        return waitSeconds--;
    }

    public static CountDownTimer getTimer() {
        return timer;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static int incrementRetryCount() {
        return retryCount++;
    }

    public static void clearRequesting() {
        requesting = false;
    }

    public static void checkNetwork(final AlListener<Void> listener) {
        if (requesting) {
            tryRetry(listener);
            return;
        }
        // A second call during a probe returns without calling its listener.
        if (checking) return;
        checking = true;
        Request.get().api(OperateProvider.getInstance().getConfigModel().network.checkApi).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                setChecking(false);
                if (result.success()) {
                    setRequesting(true);
                    retry(listener);
                } else {
                    // A failed probe still reports OK to the listener, along with the network
                    // error toast.
                    setRequesting(false);
                    listener.onFinished(AlResult.OK);
                    ActivityExt.toast(Res.string("thee_ope_network_error"));
                }
            }
        });
    }

    public static boolean setChecking(boolean checking) {
        Retry.checking = checking;
        return Retry.checking;
    }

    public static boolean setRequesting(boolean requesting) {
        Retry.requesting = requesting;
        return Retry.requesting;
    }
}
