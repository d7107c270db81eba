/*
 * Static bridge from the IM client to Report. It converts an IMConfig into Report's Config and
 * forwards log lines at several levels. Error and warn lines are prefixed with the process id and
 * the current session value.
 */
package com.mivaria.operate.im.port.model.im;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.support.AlLog;

public class IMLogger {
    /**
     * Values are paired by setter, not by matching names: getBatchSize feeds setLogLevel,
     * getTimeoutMs feeds setReportInterval, and getMaxPacketSize feeds setReportCompressMinBytes.
     */
    public static void reportConfig(IMConfig config) {
        Config innerConfig = new Config();
        innerConfig.setLastUpdateTime(config.getTimestamp());
        innerConfig.setLogEnabled(config.isVerbose());
        innerConfig.setLogLevel(config.getBatchSize());
        innerConfig.setReceiptEnabled(config.isEnabled());
        innerConfig.setReportInterval(config.getTimeoutMs());
        innerConfig.setReportLimit(config.getPageSize());
        innerConfig.setReportLocalStorageNum(config.getBatchInterval());
        innerConfig.setReportOfflineEnabled(config.isReport());
        innerConfig.setReportCompressEnabled(config.isCompress());
        innerConfig.setReportCompressMinBytes(config.getMaxPacketSize());
        innerConfig.setReceiptExcludeFields(config.getAllowedKeys());

        Report.applyConfig(innerConfig);
    }

    public static void reportError(String format, Object... args) {
        Report.error(buildLogPrefix(format), args);
    }

    /**
     * Unlike error and warn, info lines carry no prefix.
     */
    public static void reportInfo(String format, Object... args) {
        Report.info(format, args);
    }

    /**
     * Warn lines are sent at Report's debug level.
     */
    public static void reportWarn(String format, Object... args) {
        Report.debug(buildLogPrefix(format), args);
    }

    /**
     * Only the exception message is reported, without a stack trace; a null message appears as
     * "null".
     */
    public static void logException(Throwable throwable) {
        Report.error(buildLogPrefix(throwable.getMessage()));
    }

    /**
     * Logs locally through AlLog only and prints the stack trace only when the build is
     * debuggable.
     */
    public static void logVerbose(Throwable throwable, String format, Object... args) {
        AlLog.v(format, args);
        if (AlLog.debuggable()) throwable.printStackTrace();
    }

    public static void flushReport() {
        Report.forceUpload();
    }

    public static void reportMessage(PBThee.Message message, boolean readSync) {
        Report.addMessageReceipt(message, readSync);
    }

    /**
     * Produces "pid;session>message" and is used as the format string for the call.
     */
    public static String buildLogPrefix(String message) {
        return android.os.Process.myPid() + ";" + ImProvider.getSessionUid() + ">" + message;
    }
}
