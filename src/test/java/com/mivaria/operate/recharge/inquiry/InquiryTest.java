/*
 * Checks how an inquiry turns the backend's answer about an order into one reported result. Each
 * test starts a TestBackend whose reply is chosen by answer(), polls an inquiry, and waits for the
 * callback to fill an AtomicReference. The backend records each request's name and form fields,
 * which the tests read to see what was sent and how many times.
 */
package com.mivaria.operate.recharge.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivaria.operate.extension.platform.OrderInquiry;
import com.mivaria.operate.TestBackend;
import com.mivaria.operate.support.AlResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class InquiryTest {

    TestBackend server;

    /** SO-PAID is paid, SO-WAIT is still processing, anything else was refused. */
    static String answer(Map<String, String> form) {
        // A form without order_id would make this switch throw a NullPointerException, since
        // switching on a null String does.
        switch (form.get("order_id")) {
            case "SO-PAID":
                return "{\"code\":0,\"message\":\"paid\"}";
            case "SO-WAIT":
                return "{\"code\":2,\"message\":\"unpaid\"}";
            default:
                return "{\"code\":7,\"message\":\"order closed\"}";
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test, so names and bodies start empty and index 0 is this test's
        // first request.
        server = TestBackend.start((name, form) -> answer(form));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * poll() only starts the request; TestBackend.await blocks until the callback has set the
     * reference, then returns that result.
     */
    AlResult<Void> poll(Inquiry inquiry, AtomicReference<AlResult<Void>> result) throws Exception {
        inquiry.poll();
        return TestBackend.await(result);
    }

    @Test
    public void answerMapsToPaidOrFailed() throws Exception {
        AtomicReference<AlResult<Void>> paid = new AtomicReference<>();
        AlResult<Void> r = poll(new Inquiry("SO-PAID", "54", paid::set), paid);
        assertTrue(r.success());
        assertEquals(0, r.code());
        // The channel given to the constructor goes out as the channel form field.
        assertEquals("54", server.bodies.get(0).get("channel"));
        assertEquals("order-inquiry", server.names.get(0));

        AtomicReference<AlResult<Void>> closed = new AtomicReference<>();
        // OrderInquiry takes no channel and is checked against the same backend; code 7 must come
        // back as a failure carrying the backend's message.
        r = poll(new OrderInquiry("SO-GONE", closed::set), closed);
        assertFalse(r.success());
        assertEquals(7, r.code());
        assertEquals("order closed", r.message());
    }

    @Test
    public void processingIsAskedAgainThenReported() throws Exception {
        AtomicInteger reports = new AtomicInteger();
        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        new Inquiry("SO-WAIT", "54", r -> {
            reports.incrementAndGet();
            result.set(r);
        }).poll();
        // Idles the main looper in 100 ms steps so delayed re-asks can run, until the callback
        // fires or 20 seconds pass.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Code 2 makes the inquiry ask again; the backend sees exactly MAX_TIMES requests, yet the
        // callback runs once.
        assertEquals(Inquiry.MAX_TIMES, server.names.size());
        assertEquals(1, reports.get());
        assertTrue(result.get().success());
        // After the last attempt the result is a success that still carries code 2.
        assertEquals(2, result.get().code());
    }
}
