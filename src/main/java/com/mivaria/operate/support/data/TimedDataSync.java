package com.mivaria.operate.support.data;

/**
 * Holds a value fetched by {@link #fetch()} and fetches it again once it is older than the
 * timeout.
 */
public abstract class TimedDataSync<T> {

    public final long timeoutMs;
    public T data;
    public long syncedAt;
    public boolean synced;

    public TimedDataSync(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Reads the current value from its source.
     */
    public abstract T fetch();

    /**
     * The cached value, fetched first when there is none yet or it has expired.
     */
    public synchronized T get() {
        // The synced flag forces the first fetch even when timeoutMs is large. With a timeout of 0
        // or less, every call fetches.
        if (!synced || System.currentTimeMillis() - syncedAt >= timeoutMs) {
            return syncAndGet();
        }
        return data;
    }

    /**
     * Fetches now, whatever the age of the cached value.
     */
    public synchronized T syncAndGet() {
        // If fetch throws, the cached value, its time and the synced flag keep their old values.
        data = fetch();
        syncedAt = System.currentTimeMillis();
        synced = true;
        return data;
    }
}
