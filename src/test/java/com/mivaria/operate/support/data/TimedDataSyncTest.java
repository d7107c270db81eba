/*
 * Tests the cache in TimedDataSync. Counter's fetch returns how many times it has been called, so
 * each value shows whether get() fetched or reused the cache.
 */
package com.mivaria.operate.support.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedDataSyncTest {

    static class Counter extends TimedDataSync<Integer> {
        int fetches;

        Counter(long timeoutMs) {
            super(timeoutMs);
        }

        @Override
        public Integer fetch() {
            return ++fetches;
        }
    }

    @Test
    public void cachesUntilTimeoutUnlessForced() throws Exception {
        Counter held = new Counter(60 * 1000);
        assertEquals(1, (int) held.get());
        assertEquals(1, (int) held.get());
        // syncAndGet fetches even while the cached value is still fresh.
        assertEquals(2, (int) held.syncAndGet());

        Counter expired = new Counter(0);
        expired.get();
        // With a timeout of 0 the first value is already stale, so the second get fetches again.
        assertEquals(2, (int) expired.get());
    }
}
