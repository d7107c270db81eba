/*
 * Replays a clicker scheme as synthetic touch events on the main thread, either immediately, at a
 * clock time or after a countdown. applyScheme reads the current scheme and picks the timing path.
 * startTimedAt and startCountdownHms both reduce to startCountdownMillis, whose timer refreshes
 * the shown remaining time each second and starts playback when it finishes. postTouchEvents
 * replays recorded events at their captured relative times, while runClickSequence steps through
 * spot events as press/release pairs. Both playback paths share one Handler and the repeat
 * counters, and both inject every event through sendPointEvent.
 */
package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.click.FloatingControlClick;
import com.mivaria.operate.impl.clicker.record.FloatingControlRecord;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SimulateEvent {

    /**
     * Set true when a recorded replay starts and while an action -1 entry is pending, and false
     * after each event is sent.
     */
    public static boolean dispatching = false;
    /**
     * Passed as the meta-state argument of MotionEvent.obtain for every injected event.
     */
    public static int metaState = -1;
    /**
     * Position in the spot list used by runClickSequence; reset to 0 at the start of each pass.
     */
    public int eventIndex = 0;

    public int repeatRemaining;// 一轮点击完成后，重复执行的次数
    public boolean repeatEnabled;// 一轮点击完成后，执行重复
    /**
     * Copied from scheme.spotKeptEnabled; when false, runClickSequence removes the marks of
     * earlier spots as it advances.
     */
    public boolean stopOnEnd;

    public boolean running;// 计时中
    /**
     * Time strategy used by the previous applyScheme call; resetState sets it to -1 so the
     * same-mode shortcut cannot match.
     */
    public int lastMode;
    public boolean isRecordedMode;// 点击器模式

    /**
     * Main-looper handler shared by both playback paths; removeCallbacksAndMessages(null) drops
     * every pending step of whichever run queued it.
     */
    public Handler handler;
    /**
     * At most one live timer is kept, because startCountdownMillis cancels the old one before
     * creating a new one.
     */
    public CountDownTimer countDownTimer;

    public void applyScheme() {
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        if (scheme == null) return;

        stopOnEnd = scheme.spotKeptEnabled;
        // The mode is only re-read when no run is counting down repeats, for example after
        // resetState leaves repeatRemaining at -1.
        if (repeatRemaining <= 0) {
            running = false;
            isRecordedMode = scheme.type == EventClickerProvider.MODE_CLICK;
        }
        repeatEnabled = scheme.repeatEnabled;
        // Reloaded on every call, so calling during a run restarts the remaining round count from
        // the scheme.
        repeatRemaining = scheme.repeatCount;


        // Re-applying the same strategy while already running restarts playback directly, with no
        // timer and no report.
        if (running && lastMode == scheme.timeStrategy) {
            if (isRecordedMode) {
                GameTool.getInstance().getClicker().startOrContinueClick();
                runClickSequence();
            } else {
                postTouchEvents();
            }
            return;
        }

        // Strategy 1 plays at once, 2 waits for a clock time and 3 counts down; other values only
        // update lastMode.
        switch (scheme.timeStrategy) {
            case 1: // 立即执行
                // Cancels any pending countdown so it cannot start a second playback later.
                if (countDownTimer != null) countDownTimer.cancel();
                if (isRecordedMode) {
                    GameTool.getInstance().getClicker().startOrContinueClick();
                    runClickSequence();
                } else {
                    postTouchEvents();
                }
                running = true;
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_execute"));
                break;
            case 2: { // 定时
                // Clears queued steps of a previous run so nothing plays while the timer waits.
                if (handler != null) handler.removeCallbacksAndMessages(null);
                startTimedAt(scheme.delayHours, scheme.delayMinutes, scheme.delaySeconds);
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_timed_execute"));
                break;
            }
            case 3: { // 倒计时
                if (handler != null) handler.removeCallbacksAndMessages(null);
                startCountdownHms(scheme.delayHours, scheme.delayMinutes, scheme.delaySeconds);
                ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_countdown_execute"));
                break;
            }
            default:
                break;
        }
        lastMode = scheme.timeStrategy;
    }

    // 事件序列
    public int clickCount = 0;// 按压播放次数
    public int touchPhase = 0;// 0:按下,1:抬起

    /**
     * Posts every recorded event at once, each delayed by its offset from the first sample;
     * captured times 1000, 1080 and 1500 give delays of 0, 80 and 500 ms. Each step first checks
     * whether the recording was saved or the session ended, and if so it clears the queue and
     * resets state.
     */
    public final void postTouchEvents() {
        if (!GameTool.getInstance().getClicker().isSessionActive()) return;
        List<TouchEvent> touchEvents = GameTool.getInstance().getClicker().getEventProvider().getTouchEvents();
        // An empty list starts nothing and leaves dispatching unchanged.
        if (touchEvents.size() <= 0) return;

        long diff = 0;
        long baseTime = touchEvents.get(0).sampleTime;
        dispatching = true;
        // TouchEvent does not override equals, so only this exact last instance marks the end of a
        // round.
        TouchEvent lastEvent = touchEvents.get(touchEvents.size() - 1);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        } else {
            handler = new Handler(Looper.getMainLooper());
        }

        for (TouchEvent touchEvent : touchEvents) {
            diff = touchEvent.sampleTime - baseTime;
            handler.postDelayed(() -> {
                if (FloatingControlRecord.hasSaved()
                        || !GameTool.getInstance().getClicker().isSessionActive()) {
                    handler.removeCallbacksAndMessages(null);
                    resetState();
                } else {
                    GameTool.getInstance().getClicker().startRecordingAt(false, "", repeatEnabled, GameTool.getInstance().getClicker().getEventProvider().getScheme().repeatCount, repeatRemaining);
                    // Entries with action -1 are never injected; they only keep dispatching true.
                    if (touchEvent.action != -1) {
                        sendPointEvent(true, touchEvent.action, (int) touchEvent.touchX, (int) touchEvent.touchY, true);
                        dispatching = false;
                    } else {
                        dispatching = true;
                    }
                    if (touchEvent.equals(lastEvent)) {
                        if (repeatEnabled) repeatRemaining--;
                        // 上报
                        ImplEventReport.reportSchemeExecute();
                        GameTool.getInstance().getClicker().startRecordingAt(false, "", repeatEnabled, GameTool.getInstance().getClicker().getEventProvider().getScheme().repeatCount, repeatRemaining);
                        // Without repeat the round replays forever; with repeatCount 3 the
                        // remaining count goes 2, 1, 0, giving three rounds before the recording
                        // is cleared.
                        if (!repeatEnabled || repeatRemaining > 0) {
                            handler.postDelayed(() -> {
                                // Closes the current recording status before the next round
                                // starts.
                                GameTool.getInstance().getClicker().finishRecord();
                                postTouchEvents();
                            }, GameTool.getInstance().getClicker().getEventProvider().getScheme().repeatInterval);
                        } else {
                            handler.postDelayed(() -> {
                                GameTool.getInstance().getClicker().clearRecording();
                            }, 100);
                        }
                    }
                }
            }, diff);
        }
    }

    /**
     * Ends a run so that the next applyScheme recomputes the mode and takes the full timing path.
     */
    public final void resetState() {
        repeatRemaining = -1;
        lastMode = -1;
        running = false;
    }

    /**
     * The before flag selects the stop check: true stops once a recording is saved, false stops
     * once clicking is finished. Only the down, move, up and cancel actions are dispatched; other
     * values are dropped.
     */
    public static void sendPointEvent(boolean before, int action, final float x, final float y, boolean fromAction) {
        if ((before && FloatingControlRecord.hasSaved()) || (!before && FloatingControlClick.isFinished()))
            return;
        final Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        if (!AlChecker.isActivityValid(activity)) return;
        activity.runOnUiThread(() -> {
            float justX = x, justY = y;
            if (action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_MOVE ||
                    action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                // With a WEB floater, coordinates are scaled by the container position over the
                // screen size; a container at (540, 960) on a 1080x1920 screen turns x 200 into
                // 100.
                if (GameTool.getInstance().getFloater().isScheduled() && GameTool.getInstance().getProvider().getConf().floaterConfig.getEngineType() == FloaterConfig.EngineType.WEB) {
                    Point point = GameTool.getInstance().getFloater().getContainerPosition();
                    // A position of (-1, -1) means no container, so the coordinates stay unscaled.
                    if (point.x == -1 && point.y == -1) {
                        AlLog.e("[GT] " + "floater floaterContainer null");
                    } else {
                        int screenWidth = DLLRes.screenWidth();
                        int screenHeight = DLLRes.screenHeight();
                        justX = (point.x / (float) screenWidth) * justX;
                        justY = (point.y / (float) screenHeight) * justY;
                    }
                }
                // Down time and event time are both the current uptime, so each event carries its
                // own down time.
                android.view.MotionEvent motionEvent = android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(),
                        action, justX, justY, metaState);
                // Spot clicks pass before=false and recorded replays pass fromAction=true, so both
                // paths tag the touchscreen source.
                if (!before || fromAction)
                    motionEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                try {
                    // 发送点击消息
                    if (GameTool.getInstance().getFloater().isScheduled()) {
                        GameTool.getInstance().getFloater().dispatchTouchEvent(motionEvent);
                    } else {
                        activity.getWindow().getDecorView().dispatchTouchEvent(motionEvent);
                    }
                } catch (IllegalArgumentException e) {
                    AlLog.e(e, "this is a clicker sendPointEvent exception: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * 支持时：时分秒（如 02:03:01） 的倒数计时
     */
    public void startCountdownHms(int h, int m, int s) {
        // Long arithmetic prevents int overflow; 02:03:01 gives (7200 + 180 + 1) * 1000 =
        // 7,381,000 ms.
        long totalMs = (h * 3600L + m * 60L + s) * 1000L;
        startCountdownMillis(totalMs);
    }

    /**
     * 定时（例如 08:30）
     */
    public void startTimedAt(int h, int m, int s) {
        // Targets today at h:m:s, keeping the current date.
        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, h);
        target.set(Calendar.MINUTE, m);
        target.set(Calendar.SECOND, s);

        long diff = target.getTimeInMillis() - System.currentTimeMillis();
        // A time already past is moved to tomorrow; at 09:00 a target of 08:30 gives -30 minutes +
        // 24 h = 23.5 h.
        if (diff < 0) {
            diff += 24 * 3600 * 1000L;
        }
        startCountdownMillis(diff);
    }

    /**
     * 实际的倒数计时器
     */
    public final void startCountdownMillis(long millis) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Ticks once per second for the whole delay.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long ms) {
                long totalSeconds = ms / 1000;
                int h = (int) totalSeconds / 3600;
                int m = (int) ((totalSeconds % 3600) / 60);
                int s = (int) totalSeconds % 60;

                // ms / 1000 truncates, so the second is rounded up for display; 59,400 ms gives 59
                // s, then 60, which carries to 00:01:00.
                s++;
                if (s == 60) {
                    m = m + 1;
                    s = 0;
                }
                if (m == 60) {
                    h = h + 1;
                    m = 0;
                }
                String time = String.format(Locale.getDefault(),
                        "%02d:%02d:%02d", h, m, s);
                // Because && binds tighter, this reads as (replay mode and saved) or (click mode
                // and finished); cancelling the timer also prevents onFinish from running.
                if (!isRecordedMode && FloatingControlRecord.hasSaved()
                        || (isRecordedMode && FloatingControlClick.isFinished())) {
                    this.cancel();
                } else {
                    if (isRecordedMode) {
                        GameTool.getInstance().getClicker().startContinuousClick(true, time, false, 0, 0);
                    } else {
                        GameTool.getInstance().getClicker().startRecordingAt(true, time, false, 0, 0);
                    }
                }
            }

            @Override
            public void onFinish() {
                // Shows 00:00:00 only if the session is still open, and starts playback 100 ms
                // later, or at once if it already ended.
                if (isRecordedMode) {
                    if (!FloatingControlClick.isFinished()) {
                        GameTool.getInstance().getClicker().startContinuousClick(true, "00:00:00", false, 0, 0);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        GameTool.getInstance().getClicker().startOrContinueClick();
                        runClickSequence();
                    }, FloatingControlClick.isFinished() ? 0 : 100);
                } else {
                    if (!FloatingControlRecord.hasSaved()) {
                        GameTool.getInstance().getClicker().startRecordingAt(true, "00:00:00", false, 0, 0);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        postTouchEvents();
                    }, FloatingControlRecord.hasSaved() ? 0 : 100);
                }
                // Marks the run active so a later applyScheme with the same strategy replays
                // directly.
                running = true;
            }
        };

        countDownTimer.start();
    }

    /**
     * Spot coordinates are fractions of the design size; touchX 0.5 with designW 1080 presses x
     * 540. Each spot is pressed, held for pressDuration, released, then waits clickInterval,
     * repeating clickRepeat times before moving to the next spot.
     */
    public final void runClickSequence() {
        final ClickerController handle = GameTool.getInstance().getClicker();
        final List<TouchEvent> events = handle.getEventProvider().getEvents();
        final int designW = handle.getEventProvider().getScreenWidth();
        final int designH = handle.getEventProvider().getScreenHeight();
        touchPhase = 0;
        clickCount = 0;
        eventIndex = 0;
        final int count = events.size();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        } else {
            handler = new Handler(Looper.getMainLooper());
        }
        Runnable obj = new Runnable() {
            @Override
            public void run() {
                if (FloatingControlClick.isFinished()
                        || !GameTool.getInstance().getClicker().isSessionActive()) {
                    handler.removeCallbacksAndMessages(null);
                    resetState();
                    return;
                }
                // Refreshes the round and remaining-count status on every step.
                GameTool.getInstance().getClicker().startContinuousClick(false, "", repeatEnabled, GameTool.getInstance().getClicker().getEventProvider().getScheme().repeatCount, repeatRemaining);
                if (eventIndex < count) {
                    TouchEvent event = events.get(eventIndex);
                    if (clickCount < event.clickRepeat) {
                        if (touchPhase == 0) {
                            GameTool.getInstance().getClicker().playSchemeAt(eventIndex, true);
                            sendPointEvent(false, MotionEvent.ACTION_DOWN, event.touchX * designW, event.touchY * designH, false);
                            if (!stopOnEnd) {
                                // Pressing the first spot clears the mark left by the last spot of
                                // the previous round; later spots clear all earlier ones.
                                if (eventIndex == 0) {
                                    GameTool.getInstance().getClicker().removeClickAt(events.size() - 1);
                                } else {
                                    for (int i = 0; i <= eventIndex - 1; i++) {
                                        GameTool.getInstance().getClicker().removeClickAt(i);
                                    }
                                }
                            }
                            GameTool.getInstance().getClicker().setSpotIndex(eventIndex);
                            touchPhase++;
                            handler.postDelayed(this, ((TouchEvent) events.get(eventIndex)).pressDuration);// 按下，停顿
                        } else if (touchPhase == 1) {
                            GameTool.getInstance().getClicker().playSchemeAt(eventIndex, false);
                            sendPointEvent(false, MotionEvent.ACTION_UP, event.touchX * designW, event.touchY * designH, false);
                            touchPhase--;
                            clickCount++;

                            // 计算本轮点击完成：
                            // 条件：当前是最后一个点击（eventIndex 已满），且已完成该点的所有重复次数（clickCount === clickRepeat）
                            if (eventIndex == events.size() - 1 && clickCount == event.clickRepeat) {
                                if (repeatEnabled) repeatRemaining--;
                                GameTool.getInstance().getClicker().startContinuousClick(false, "", repeatEnabled, GameTool.getInstance().getClicker().getEventProvider().getScheme().repeatCount, repeatRemaining);
                                // 上报
                                ImplEventReport.reportSchemeExecute();

                                // The next step sees clickCount equal to clickRepeat and moves
                                // eventIndex past the end, which restarts the pass after
                                // repeatInterval + clickInterval.
                                handler.postDelayed(this, GameTool.getInstance().getClicker().getEventProvider().getScheme().repeatInterval + event.clickInterval);
                                // When the rounds are used up, clicking is paused, although the
                                // step posted above is still queued.
                                if (repeatEnabled && repeatRemaining <= 0) {
                                    GameTool.getInstance().getClicker().pauseClick();
                                }

                                return;
                            }
                            handler.postDelayed(this, event.clickInterval);
                        }
                    } else if (clickCount == event.clickRepeat) {
                        clickCount = 0;
                        eventIndex++;
                        handler.post(this);
                    }
                } else {
                    // An empty list does not restart, so the loop ends after one pass.
                    if (count > 0) runClickSequence();
                }
            }
        };
        handler.post(obj);
    }

}
