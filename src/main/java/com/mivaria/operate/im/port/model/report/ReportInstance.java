/*
 * Process-wide holder for the report config, the static pending-event list, an executor hook and
 * an ImTimer, created lazily through a holder class on the first getInstance call.
 */
package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.component.ImTimer;
import com.mivaria.operate.support.AlContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportInstance {
    public final ImTimer timer;
    public Config config = null;
    /**
     * Copy-on-write list: iterators see a snapshot, so events added during a flush do not disturb
     * an iteration already under way.
     */
    public static final List<PBThee.Event> pendingEvents = new CopyOnWriteArrayList<>();

    public void setConfig(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        // Falls back to the persisted config on the first read, or after setConfig(null).
        if (config == null) {
            config = ReportPersist.loadConfig();
        }
        return config;
    }

    public List<PBThee.Event> getPendingEvents() {
        return pendingEvents;
    }

    public static ReportInstance getInstance() {
        return SingletonHolder.getInstance();
    }

    public static class SingletonHolder {
        public static final ReportInstance INSTANCE = new ReportInstance();

        public static ReportInstance getInstance() {
            return INSTANCE;
        }
    }

    private ReportInstance() {
        timer = new ImTimer();
    }

    public void execute(Runnable runnable) {
        AlContext.executor().execute(runnable);
    }

    public void schedule(Runnable runnable, int delayMillis) {
        timer.schedule(runnable, delayMillis);
    }

    /**
     * Delegates to triggerTimer, which cancels all tasks on the timer.
     */
    public void scheduleTimer() {
        triggerTimer();
    }

    public void triggerTimer() {
        timer.cancelAll();
    }
}
