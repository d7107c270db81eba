/*
 * Runs the added runnables one after another on one thread, pausing 500 ms after each. An
 * interrupt during a pause skips the rest; a runtime exception from a task is not caught and also
 * ends the loop.
 */
package com.mivaria.operate.im.port.model.report.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 同步进行上传任务
 *
 *
 */

public class ReportSyncTask implements Runnable {
    /**
     * The list is not synchronized, so tasks should be added before the runnable is queued.
     */
    public final List<Runnable> tasks = new ArrayList<>();

    public void addTask(Runnable task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        for (Runnable task : tasks) {
            try {
                task.run();
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

}
