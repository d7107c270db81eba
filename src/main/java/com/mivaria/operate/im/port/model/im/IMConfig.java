/*
 * Holds the client's tuning values with built-in defaults, filled in through setters. IMClient
 * reads it for backoff, heartbeat and offline sync, and IMLogger reads it to build report
 * settings. RingQueue keeps the server addresses that IMClient cycles through with next() when it
 * picks or switches node.
 */
package com.mivaria.operate.im.port.model.im;

import com.mivaria.operate.im.port.model.provider.KProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IMConfig {
    public long timestamp;
    public int index;

    /**
     * Reconnect backoff in IMClient works as follows. The delay starts at initialDelay and is
     * multiplied by backoffFactor on each try. It is capped at reconnectMaxDelay, then scaled by a
     * random factor within ±jitterRatio.
     */
    public float jitterRatio;
    public float backoffFactor;
    public int reconnectMaxDelay;
    public int initialDelay;
    public double backoffBase;
    public double ackTimeout;
    /**
     * Multiplied by 1000 in createConnection before it is passed to Connect.
     */
    public double heartbeatDelay;

    public int connectMode;
    /**
     * Passed on by IMLogger as the report-offline setting.
     */
    public boolean report;
    public boolean enabled;
    public boolean verbose;
    /**
     * When true, IMClient pulls offline messages after each successful handshake.
     */
    public boolean syncOffline;
    public int batchSize;
    public int timeoutMs;
    public int pageSize;
    public boolean compress;
    public int debugLevel;
    public int maxPacketSize;
    public int batchInterval;

    /**
     * Defaults to KProvider.CONFIG.KNOWN_KEYS_SET; IMLogger passes it on as the receipt exclude
     * fields.
     */
    public Set<String> allowedKeys;
    /**
     * Null unless setRingQueue is called, yet IMClient calls next() on it directly.
     */
    public RingQueue ringQueue;

    /**
     * With these defaults, reconnect waits 3*1.8 = 5.4 s before jitter on its first try.
     */
    public IMConfig() {
        this.timestamp = 0;
        this.index = 0;

        this.syncOffline = false;
        this.report = false;
        this.connectMode = 1;
        this.reconnectMaxDelay = 300;
        this.initialDelay = 3;

        this.backoffFactor = 1.8f;
        this.jitterRatio = 0.3f;

        this.ackTimeout = 240;
        this.heartbeatDelay = 60;
        this.backoffBase = 2.0;

        this.enabled = false;
        this.allowedKeys = KProvider.CONFIG.KNOWN_KEYS_SET;
        this.verbose = false;
        this.batchSize = 1;
        this.timeoutMs = 10000;
        this.pageSize = 100;
        this.compress = false;

        this.maxPacketSize = 1024;
        this.batchInterval = 500;
        this.debugLevel = 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getIndex() {
        return index;
    }

    public float getBackoffFactor() {
        return backoffFactor;
    }

    public void setReconnectMaxDelay(int reconnectMaxDelay) {
        this.reconnectMaxDelay = reconnectMaxDelay;
    }

    public void setSyncOffline(boolean syncOffline) {
        this.syncOffline = syncOffline;
    }

    public double getBackoffBase() {
        return backoffBase;
    }

    public float getJitterRatio() {
        return jitterRatio;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getReconnectMaxDelay() {
        return reconnectMaxDelay;
    }

    public int getConnectMode() {
        return connectMode;
    }

    public RingQueue getRingQueue() {
        return ringQueue;
    }

    public Set<String> getAllowedKeys() {
        return allowedKeys;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReport() {
        return report;
    }

    public boolean isCompress() {
        return compress;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isSyncOffline() {
        return syncOffline;
    }

    public int getInitialDelay() {
        return initialDelay;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBackoffBase(double backoffBase) {
        this.backoffBase = backoffBase;
    }

    public double getHeartbeatDelay() {
        return heartbeatDelay;
    }

    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getBatchInterval() {
        return batchInterval;
    }

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    public void setInitialDelay(int initialDelay) {
        this.initialDelay = initialDelay;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public double getAckTimeout() {
        return ackTimeout;
    }

    public void setBackoffFactor(float backoffFactor) {
        this.backoffFactor = backoffFactor;
    }

    public void setJitterRatio(float jitterRatio) {
        this.jitterRatio = jitterRatio;
    }

    public void setBatchInterval(int batchInterval) {
        this.batchInterval = batchInterval;
    }

    public void setHeartbeatDelay(double heartbeatDelay) {
        this.heartbeatDelay = heartbeatDelay;
    }

    public void setAckTimeout(double ackTimeout) {
        this.ackTimeout = ackTimeout;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAllowedKeys(Set<String> allowedKeys) {
        this.allowedKeys = allowedKeys;
    }

    public void setRingQueue(RingQueue ringQueue) {
        this.ringQueue = ringQueue;
    }

    /**
     * Fixed-size array filled in order by push. next() returns the pushed items round-robin and
     * never reaches unfilled slots.
     */
    public static class RingQueue {
        public final String[] items;
        public int readIndex;
        public int writeIndex;

        public RingQueue(int size) {
            this.items = new String[size];

            this.readIndex = 0;
            this.writeIndex = 0;
        }

        /**
         * Returns silently for a zero-size queue; otherwise it writes at writeIndex and advances
         * it.
         */
        public void push(String item) {
            if (this.items.length == 0) return;
            this.items[writeIndex++] = item;
        }

        /**
         * Copies the whole array, so unfilled slots contribute a null entry.
         */
        public Set<String> toSet() {
            return new HashSet<>(Arrays.asList(this.items));
        }

        /**
         * With 3 items pushed and readIndex 0, calls return items 0, 1 and 2. The next call has
         * readIndex 3, and 3 % 3 = 0 brings it back to item 0. It needs at least one push, since
         * writeIndex is the divisor.
         */
        public String next() {
            int i = this.readIndex % this.writeIndex;
            this.readIndex = i + 1;
            return this.items[i];
        }
    }
}
