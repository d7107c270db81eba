/*
 * Thread subclass naming each thread "bgTask-N", where N comes from a synchronized counter
 * starting at 0; execute starts one new thread per runnable.
 */
package com.mivaria.operate.im.port.model.remote.task;

public class TaskMaker extends Thread {
    public static volatile int threadIndex = 0;

    public TaskMaker(Runnable runnable) {
        super(runnable, "bgTask-" + nextThreadIndex());
    }

    public static synchronized int nextThreadIndex() {
        return threadIndex++;
    }

    public static void execute(Runnable runnable) {
        new TaskMaker(runnable).start();
    }
}
