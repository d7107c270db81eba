package com.mivaria.operate.initialize.periodic;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.track.Tracker;

/**
 * Periodic state check, started once the config is loaded: every statistics.foregroundTick
 * seconds it samples whether the game is in the foreground and, when that changed, tracks the
 * change ({@value #EVENT_FOREGROUND} / {@value #EVENT_BACKGROUND}) with the seconds spent in the
 * state that ended, and whether the device clock still agrees with the server's.
 */
public class StateObserver implements TimeMachine.TimeObserver {

    public static final String EVENT_FOREGROUND = "app_foreground";
    public static final String EVENT_BACKGROUND = "app_background";

    /**
     * Only start and stop change this, both under the class lock.
     */
    public static StateObserver instance;

    public final TimeMachine timeMachine;
    public boolean foreground;
    /**
     * This starts at 0, so the first change reports the seconds since the timer started.
     */
    public long changedAtSec;

    public StateObserver(long intervalSec) {
        timeMachine = new TimeMachine(intervalSec);
        timeMachine.addObserver(this);
        // The state is sampled once here, so the first event is the first change after
        // construction.
        foreground = App.isForeground();
    }

    /**
     * A second start keeps the running observer.
     */
    public static synchronized void start() {
        if (instance != null) {
            return;
        }
        ConfigModel config = OperateProvider.getInstance().getConfigModel();
        // 5 seconds is used when the config is not loaded yet; it is the same as the Statistics
        // default.
        instance = new StateObserver(config == null ? 5 : config.statistics.foregroundTick);
        instance.timeMachine.start();
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.timeMachine.stop();
            instance = null;
        }
    }

    @Override
    public void onTime(long elapsedSec, long activeSec, long systemMillis, long serverMillis) {
        // Only one sample is taken per tick, so leaving and returning within one tick is never
        // tracked.
        boolean now = App.isForeground();
        if (now == foreground) {
            return;
        }
        // For example, going to the background at 40 s and returning at 100 s tracks
        // app_foreground with duration 60.
        Tracker.make(now ? EVENT_FOREGROUND : EVENT_BACKGROUND)
                .put("duration", elapsedSec - changedAtSec)
                .put("time_valid", OperateProvider.getInstance().isTimeValid())
                .commit();
        // These are updated after tracking, so the duration above is measured from the previous
        // change.
        foreground = now;
        changedAtSec = elapsedSec;
    }
}
