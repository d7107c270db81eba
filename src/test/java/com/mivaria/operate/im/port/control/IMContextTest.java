package com.mivaria.operate.im.port.control;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.mivaria.operate.im.port.control.service.DeliverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMContextTest {

    @Test
    public void deliverLockIsExclusiveUntilReleased() {
        Application app = RuntimeEnvironment.getApplication();
        DeliverService.Lock lock = DeliverService.Lock.acquire(app);
        assertNotNull(lock);
        assertNull(DeliverService.Lock.acquire(app));
        lock.release();
        DeliverService.Lock again = DeliverService.Lock.acquire(app);
        assertNotNull(again);
        again.release();
    }
}
