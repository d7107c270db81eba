/*
 * Holds logging and reporting settings as public fields with getters and setters, and toString
 * lists every field for logging. Two setters convert their input: setReportInterval stores seconds
 * as milliseconds and setReportLocalStorageNum raises the value to at least 500. Because the
 * fields are public, writing them directly skips both conversions. Nothing here updates
 * lastUpdateTime on its own; it changes only through its setter or a direct write.
 */
package com.mivaria.operate.im.port.bean;

import java.util.Set;

/**
 * Configuration for logging and reporting.
 * <br/>
 * Fields hold their initial values until a configuration is applied.
 * <br/>
 */
public class Config {
    /**
     * the last update time for config.
     */
    public long lastUpdateTime;
    /**
     * log is enable or not, default is true.
     */
    public boolean logEnabled = true;
    /**
     * log print level.
     */
    public int logLevel;
    /**
     * interval Ms for reporting data.
     */
    public int reportInterval;
    /**
     * the limit of report size.
     */
    public int reportLimit;
    /**
     * report data compress enable or not.
     */
    public boolean reportCompressEnabled;
    /**
     * report data compress threshold, unit: byte.
     */
    public int reportCompressMinBytes;
    /**
     * Receipts start on, like logEnabled; the other booleans start false and the ints start at 0.
     */
    public boolean receiptEnabled = true;

    /**
     * receipt field black list.
     */
    public Set<String> receiptExcludeFields;

    /**
     * offline reporting enable or not.
     */
    public boolean reportOfflineEnabled;
    /**
     * at least 500 once set.
     */
    public int reportLocalStorageNum;

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Returns the very set the setter stored, so changes the caller makes show in this config; it
     * is null until a set is given.
     */
    public Set<String> getReceiptExcludeFields() {
        return receiptExcludeFields;
    }

    public int getReportCompressMinBytes() {
        return reportCompressMinBytes;
    }

    public int getReportInterval() {
        return reportInterval;
    }

    public int getReportLimit() {
        return reportLimit;
    }

    public int getReportLocalStorageNum() {
        return reportLocalStorageNum;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isReceiptEnabled() {
        return receiptEnabled;
    }

    public boolean isReportCompressEnabled() {
        return reportCompressEnabled;
    }

    public boolean isReportOfflineEnabled() {
        return reportOfflineEnabled;
    }

    @Override
    public String toString() {
        return "Config{" +
            "lastUpdateTime=" + lastUpdateTime +
            ", logEnabled=" + logEnabled +
            ", logLevel=" + logLevel +
            ", reportInterval=" + reportInterval +
            ", reportLimit=" + reportLimit +
            ", reportCompressEnabled=" + reportCompressEnabled +
            ", reportCompressMinBytes=" + reportCompressMinBytes +
            ", receiptEnabled=" + receiptEnabled +
            ", receiptExcludeFields=" + receiptExcludeFields +
            ", reportOfflineEnabled=" + reportOfflineEnabled +
            ", reportLocalStorageNum=" + reportLocalStorageNum +
            '}';
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setReportCompressMinBytes(int reportCompressMinBytes) {
        this.reportCompressMinBytes = reportCompressMinBytes;
    }

    /**
     * The argument is in seconds and is stored in milliseconds: 30 gives 30000. Arguments above
     * 2147483 overflow the int multiplication and wrap to a wrong value.
     */
    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval * 1000;
    }

    public void setReportLimit(int reportLimit) {
        this.reportLimit = reportLimit;
    }

    /**
     * Clamps from below only: 200 becomes 500, while 800 and any larger value are kept as given.
     */
    public void setReportLocalStorageNum(int reportLocalStorageNum) {
        this.reportLocalStorageNum = Math.max(500, reportLocalStorageNum);
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setReceiptEnabled(boolean receiptEnabled) {
        this.receiptEnabled = receiptEnabled;
    }

    public void setReportCompressEnabled(boolean reportCompressEnabled) {
        this.reportCompressEnabled = reportCompressEnabled;
    }

    public void setReportOfflineEnabled(boolean reportOfflineEnabled) {
        this.reportOfflineEnabled = reportOfflineEnabled;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Stores the reference as passed, with no copy; null is accepted and leaves no exclusion set.
     */
    public void setReceiptExcludeFields(Set<String> receiptExcludeFields) {
        this.receiptExcludeFields = receiptExcludeFields;
    }
}
