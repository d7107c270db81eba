/*
 * Turns runtime log lines and message receipts into protobuf Event records, appends them to the
 * pending list shared through ReportInstance, and flushes synchronously once ten or more are
 * waiting. Log lines below the configured level are dropped before an event is built, and each
 * event gets an id from the clock and a counter. enable builds the database managers and queues
 * the initializer task; applyConfig swaps the in-memory config, requeues the initializer and
 * persists the config.
 */
package com.mivaria.operate.im.port.model.report;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.task.ReportFlushTask;
import com.mivaria.operate.im.port.model.report.task.ReportForceUploadTask;
import com.mivaria.operate.im.port.model.report.task.ReportInitializerTask;
import com.mivaria.operate.support.AlLog;

import java.util.Locale;

public class Report {

    /**
     * Shared event-id counter starting at 1, bumped only under the Report class lock.
     */
    public static volatile int sequenceNumber = 1;
    public static final int FLUSH_THRESHOLD = 10;

    public static boolean initialized = false;

    public static void enable() {
        initialized = true;
        // Database managers are built on the calling thread before the initializer is queued on
        // the executor.
        DBManager.getInstance().init(ImProvider.getContext());
        ReportInstance.getInstance().execute(new ReportInitializerTask());
    }

    public static void applyConfig(Config config) {
        AlLog.d("%s", config);
        ReportInstance.getInstance().setConfig(config);
        // The new config is set before the initializer is queued, and it is written to preferences
        // last.
        ReportInstance.getInstance().execute(new ReportInitializerTask());
        ReportPersist.saveConfig(config);
    }

    public static void debug(String format, Object... args) {
        String message = formatMessage(format, args);
        AlLog.d("-----> %s <-----", message);
        addRuntimeLog(PBThee.RuntimeLogEvent.Level.DEBUG, message);
    }

    public static void info(String format, Object... args) {
        String message = formatMessage(format, args);
        AlLog.i("-----> %s <-----", message);
        addRuntimeLog(PBThee.RuntimeLogEvent.Level.INFO, message);
    }

    public static void error(String format, Object... args) {
        String message = formatMessage(format, args);
        AlLog.e("-----> %s <-----", message);
        addRuntimeLog(PBThee.RuntimeLogEvent.Level.ERROR, message);
    }

    public static void reportError(Throwable ex) {
        String message = android.os.Process.myPid() + " " + getStackTraceText(ex);
        AlLog.e("-----> %s <-----", message);
        addRuntimeLog(PBThee.RuntimeLogEvent.Level.ERROR, message);
    }

    public static void addMessageReceipt(PBThee.Message message, boolean offline) {
        Config config = ReportInstance.getInstance().getConfig();
        PBThee.MessageReceiptEvent.Status status = offline ? PBThee.MessageReceiptEvent.Status.OFFLINE
                : PBThee.MessageReceiptEvent.Status.ONLINE;
        // getConfig loads persisted values on first use; with an empty exclude set the same
        // message comes back.
        PBThee.Message m = ReportHelper.excludeFields(message, config.getReceiptExcludeFields());
        if (config.getReceiptExcludeFields().size() > 0) {
            AlLog.d("before exclude -> %s, after exclude -> %s", (message.toByteArray().length),
                    m.toByteArray().length);
        }
        PBThee.MessageReceiptEvent messageReceiptEvent = PBThee.MessageReceiptEvent.newBuilder()
                .setReceivedTime(ImProvider.currentTimeSeconds()).setStatus(status).setMessage(m).build();
        PBThee.Event event = PBThee.Event.newBuilder().setType(PBThee.Event.Type.MESSAGE_RECEIPT)
                .setData(messageReceiptEvent.toByteString()).setId(generateEventId()).build();
        ReportInstance.getInstance().getPendingEvents().add(event);
        flushIfFull();
    }

    /**
     * Runs the flush task on the calling thread while holding the Report class lock; with
     * FLUSH_THRESHOLD 10, the tenth pending event triggers it.
     */
    public static synchronized void flushIfFull() {
        if (ReportInstance.getInstance().getPendingEvents().size() >= FLUSH_THRESHOLD) {
            new ReportFlushTask().run();
        }
    }

    public static void addRuntimeLog(PBThee.RuntimeLogEvent.Level level, String message) {
        // Levels numbered below the configured one are dropped; with the default level 2, a level
        // numbered 1 is skipped and one numbered 2 is kept.
        if (level.getNumber() < ReportInstance.getInstance().getConfig().getLogLevel()) {
            return;
        }
        PBThee.RuntimeLogEvent runtimeLogEvent = PBThee.RuntimeLogEvent.newBuilder()
                .setMsg(ByteString.copyFromUtf8(message)).setCreateTime(ImProvider.currentTimeSeconds())
                .setLevel(level).build();
        PBThee.Event event = PBThee.Event.newBuilder().setType(PBThee.Event.Type.RUNTIME_LOG)
                .setData(runtimeLogEvent.toByteString()).setId(generateEventId()).build();
        ReportInstance.getInstance().getPendingEvents().add(event);
        flushIfFull();
    }

    public static synchronized long generateEventId() {
        int seq = nextSequence();
        // Milliseconds times one million plus the sequence; millis 5 and sequence 3 give
        // 5,000,003.
        return System.currentTimeMillis() * 1000L * 1000L + seq;
    }

    public static synchronized int nextSequence() {
        return sequenceNumber++;
    }

    public static String formatMessage(String format, Object... args) {
        // Without arguments the format comes back untouched, so a literal '%' in it is never
        // parsed.
        if (args == null || args.length == 0) {
            return format;
        }
        // A fixed locale keeps number formatting the same on every device.
        return String.format(Locale.CHINA, format, args);
    }

    public static String getStackTraceText(Throwable ex) {
        if (ex == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ex).append("\n");
        sb.append("\t");
        StackTraceElement[] stackTrace = ex.getStackTrace();
        // At most the top two frames are kept, and each line ends in a newline and a tab.
        int len = Math.min(stackTrace.length, 2);
        for (int i = 0; i < len; i++) {
            StackTraceElement sl = stackTrace[i];
            sb.append(sl.toString()).append("\n").append("\t");
        }
        return sb.toString();
    }

    /**
     * The lock only covers queueing; the upload runs later on the executor.
     */
    public static synchronized void forceUpload() {
        ReportInstance.getInstance().execute(new ReportForceUploadTask());
    }

}
