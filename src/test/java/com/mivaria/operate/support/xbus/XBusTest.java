/*
 * Registers one subscription for a tag, posts an event as sticky, removes that sticky event, then
 * posts it again normally. Two deliveries show that removing the sticky event left the
 * subscription registered.
 */
package com.mivaria.operate.support.xbus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XBusTest {

    @Test
    public void removingAStickyEventKeepsItsSubscribers() {
        XEventTag tag = new XEventTag(XBusTest.class, 1);
        XEvent event = new XEvent(tag) {
        };
        List<XEvent> received = new ArrayList<>();
        // POSTING is the thread mode given here; the count is read right after the posts, with no
        // looper idling.
        XBus.singleton().register(tag, new Subscription(received::add).threadMode(ThreadMode.POSTING));

        XBus.singleton().postStickyEvent(event);
        XBus.singleton().removeStickyEvent(event);
        XBus.singleton().post(event);
        // One delivery from the sticky post and one from the plain post.
        assertEquals(2, received.size());
    }
}
