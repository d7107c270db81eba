/*
 * Checks that report calls end up as maps handed to Tracker's committer. setUp routes commits into
 * the committed list and tearDown removes the hook. One test sets static EventAttribute fields
 * before reporting, because the exit-dialog event reads them; the other builds an exception report
 * through a builder chain and reads its fields back as strings.
 */
package com.mivaria.operate.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.support.track.Tracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    final List<Map<String, String>> committed = new ArrayList<>();

    @Before
    public void setUp() {
        // Commits are appended in order, so index 0 is the first reported event.
        Tracker.setCommitter(committed::add);
    }

    @After
    public void tearDown() {
        // Clears the committer so later tests do not write into this list.
        Tracker.setCommitter(null);
    }

    @Test
    public void eventCarriesTheAttributesSetBeforeIt() {
        // These statics are shared and stay set after the test; exitPopId is sent under
        // EventReport.itemIdKey.
        EventId.EventAttribute.exitPopId = "9";
        EventId.EventAttribute.exitPopClickArea = "banner";
        EventReport.reportExitDialogClick();

        // The keys of the JSON string become entries of the committed map, beside event.
        EventReport.reportEventWithData("close_ball", "{\"duration\":\"12\"}");

        assertEquals(2, committed.size());
        assertEquals(EventId.exitDialogClick, committed.get(0).get("event"));
        assertEquals("9", committed.get(0).get(EventReport.itemIdKey));
        assertEquals("banner", committed.get(0).get("click_area"));
        assertEquals("close_ball", committed.get(1).get("event"));
        assertEquals("12", committed.get(1).get("duration"));
    }

    @Test
    public void exceptionReportReachesTheTracker() throws Exception {
        new OpeExpReport()
                .setAction("init.config")
                .setParams(Collections.singletonMap("device", "{}"))
                .setStatusCode(500)
                .setError(new IllegalStateException("boom"))
                .putEntry("stage", "parse")
                .send();

        assertEquals(1, committed.size());
        Map<String, String> data = committed.get(0);
        assertEquals(EventId.exception, data.get("event"));
        assertEquals("init.config", data.get("action"));
        // params is serialised as JSON and its values stay strings: device maps to the text {}.
        assertEquals("{}", new JSONObject(data.get("params")).getString("device"));
        // The numeric status code arrives as the string 500.
        assertEquals("500", data.get("status_code"));
        // The error entry includes the exception's message.
        assertTrue(data.get("error").contains("boom"));
        assertEquals("parse", data.get("stage"));
    }
}
