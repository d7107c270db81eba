package com.mivaria.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivaria.operate.support.App;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A ticking clock on the main thread, and the server-time base of the SDK.
 * <p>
 * As a clock, {@link #start()} calls every observer and every task once per interval, the first
 * time one interval after the start, until {@link #stop()}. Elapsed times are measured on
 * {@link SystemClock#elapsedRealtime()}, which counts deep sleep and ignores changes of the
 * system clock; such changes are reported to the tasks instead.
 * <p>
 * As a time base, built from the server's clock, {@link #isValid()} tells whether the device
 * clock still agrees with it.
 */
public class TimeMachine {

    /**
     * How far the device clock may be off the server's before the time is no longer valid.
     */
    public static final long MAX_DEVIATION_MS = 5 * 60 * 1000L;

    /**
     * How far wall-clock and elapsed time may drift apart in one tick before it counts as a change
     * of the system clock.
     */
    public static final long SYSTEM_TIME_CHANGE_MS = 2000L;

    public interface TimeObserver {
        /**
         * @param elapsedSec   seconds since start
         * @param activeSec    seconds counted while the app was in the foreground
         * @param systemMillis the device clock
         * @param serverMillis the server's clock as this machine keeps it (the device clock when it
         *                     has no server base)
         */
        void onTime(long elapsedSec, long activeSec, long systemMillis, long serverMillis);
    }

    /**
     * A task that sees the absolute time passed since it was added.
     */
    public static abstract class AbsoluteConditionTask {
        public final long threshold;
        public final long condition;
        public long addedAt;

        /**
         * @param threshold seconds after which the task's condition is reached
         */
        public AbsoluteConditionTask(long threshold) {
            this.threshold = threshold;
            this.condition = threshold;
        }

        /**
         * @param isSystemTimeChange   whether the system clock was changed since the last tick
         * @param realSystemTimeMillis the device clock
         * @param sleepSec             seconds passed since the task was added
         * @param absInc               seconds passed since the last tick
         */
        public abstract void onTick(boolean isSystemTimeChange, long realSystemTimeMillis, long sleepSec, long absInc);
    }

    public final long intervalMs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets observers and tasks add or remove themselves during onTick(); that loop
     * keeps working on its snapshot.
     */
    public final List<TimeObserver> observers = new CopyOnWriteArrayList<>();
    public final List<AbsoluteConditionTask> tasks = new CopyOnWriteArrayList<>();

    public boolean running;
    public long startRealtime;
    public long lastRealtime;
    public long lastWallTime;
    public long activeSec;

    /**
     * The server's clock at {@link #baseRealtime}; -1 without a server base.
     */
    public final long serverBaseMillis;
    public final long baseRealtime;

    /**
     * There is a single instance, so that removeCallbacks() in stop() finds the posted tick.
     */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    /**
     * A clock ticking every {@code intervalSec} seconds (at least one).
     */
    public TimeMachine(long intervalSec) {
        // Zero or a negative interval becomes one second.
        this.intervalMs = Math.max(1, intervalSec) * 1000L;
        this.serverBaseMillis = -1;
        this.baseRealtime = SystemClock.elapsedRealtime();
    }

    /**
     * A time base on the server's clock, ticking every second once started. A null server time
     * gives no base.
     */
    public TimeMachine(Date serverTime) {
        this.intervalMs = 1000L;
        // A date before the epoch gives a negative base, which hasServerBase() treats as no base.
        this.serverBaseMillis = serverTime == null ? -1 : serverTime.getTime();
        this.baseRealtime = SystemClock.elapsedRealtime();
    }

    public boolean hasServerBase() {
        return serverBaseMillis >= 0;
    }

    /**
     * The server's clock now: the base plus the time passed since; the device clock without a
     * base.
     */
    public long now() {
        if (!hasServerBase()) {
            return System.currentTimeMillis();
        }
        // This follows elapsed time, so changing the device clock does not move it. isValid()
        // compares the two.
        return serverBaseMillis + (SystemClock.elapsedRealtime() - baseRealtime);
    }

    /**
     * True while the device clock is within {@link #MAX_DEVIATION_MS} of the server's; always true
     * without a server base.
     */
    public boolean isValid() {
        // For example, with the device clock set 6 minutes ahead: 360000 > 300000, so the time is
        // invalid.
        return !hasServerBase() || Math.abs(System.currentTimeMillis() - now()) <= MAX_DEVIATION_MS;
    }

    /**
     * Running, and the app in the foreground.
     */
    public boolean isActive() {
        return running && App.isForeground();
    }

    /**
     * Replaces all observers by this one.
     */
    public void setObserver(TimeObserver observer) {
        observers.clear();
        addObserver(observer);
    }

    public void addObserver(TimeObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(TimeObserver observer) {
        observers.remove(observer);
    }

    public void addTask(AbsoluteConditionTask task) {
        if (task != null && !tasks.contains(task)) {
            // The contains check keeps addedAt from being reset by a second add. A task that is
            // removed and added again starts counting anew.
            task.addedAt = SystemClock.elapsedRealtime();
            tasks.add(task);
        }
    }

    public void removeTask(AbsoluteConditionTask task) {
        tasks.remove(task);
    }

    /**
     * A second start while running does nothing.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        activeSec = 0;
        // These baselines are reset at each start, so the first tick measures from the start and
        // not from an earlier run.
        startRealtime = lastRealtime = SystemClock.elapsedRealtime();
        lastWallTime = System.currentTimeMillis();
        handler.postDelayed(tick, intervalMs);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public final void onTick() {
        // This guards a tick that runs after stop() or is called directly.
        if (!running) {
            return;
        }
        long realtime = SystemClock.elapsedRealtime();
        long wallTime = System.currentTimeMillis();
        long realInc = realtime - lastRealtime;
        // Wall-clock and elapsed time both count deep sleep, so only a clock change makes them
        // differ. For example, elapsed grows 1000 ms while the wall clock jumps 65000 ms: 64000 >
        // 2000, so the change is flagged.
        boolean systemTimeChanged = Math.abs((wallTime - lastWallTime) - realInc) > SYSTEM_TIME_CHANGE_MS;
        lastRealtime = realtime;
        lastWallTime = wallTime;

        if (isActive()) {
            // This adds the nominal interval, not the measured time, so a tick delayed by sleep
            // still counts one interval. intervalMs is a whole number of seconds, so nothing is
            // lost here.
            activeSec += intervalMs / 1000;
        }

        long elapsedSec = (realtime - startRealtime) / 1000;
        for (TimeObserver observer : observers) {
            observer.onTime(elapsedSec, activeSec, wallTime, now());
        }
        for (AbsoluteConditionTask task : tasks) {
            // Both values are truncated to whole seconds; for example, realInc of 1999 ms gives
            // absInc 1.
            task.onTick(systemTimeChanged, wallTime, (realtime - task.addedAt) / 1000, realInc / 1000);
        }

        // An observer or task may have stopped the machine.
        if (running) {
            handler.postDelayed(tick, intervalMs);
        }
    }
}
