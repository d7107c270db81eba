/*
 * Checks how SpeedupConfig reads its JSON limits and clamps the rates asked of it. The first test
 * calls setRate on one instance in sequence, so each step starts from the rate the step before
 * left. The second test expects the class defaults when the limits are out of range.
 */
package com.mivaria.operate.impl.speedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedupConfigTest {

    @Test
    public void rateStaysWithinTheLimitsAndDecidesTheDirection() throws Exception {
        SpeedupConfig config = new SpeedupConfig(new JSONObject("{\"switched\":true,\"speedup\":5,\"speed_down\":0.5,\"speedup_rate\":3}"));
        assertEquals(3, config.speedupRate, 0);
        assertTrue(config.speedUp);

        // 8 is above the speedup limit of 5 and comes back as 5; 0.2 is below speed_down and comes
        // back as 0.5, which, being under 1, turns speedUp off.
        assertEquals(5, config.setRate(8), 0);
        assertEquals(0.5, config.setRate(0.2), 0);
        assertFalse(config.speedUp);
        assertEquals(0.8, config.setRate(0.8), 0);
        // non-positive or missing rates change nothing
        assertEquals(0.8, config.setRate(0), 0);
        assertEquals(0.8, config.setRate(Double.NaN), 0);
        // A rate of exactly 1 counts as speeding up.
        assertEquals(1, config.setRate(1), 0);
        assertTrue(config.speedUp);
    }

    @Test
    public void missingOrInvalidLimitsFallBackToTheDefaults() throws Exception {
        // An upper limit of 0.5 and a lower limit of 2 are both replaced by the defaults; the
        // missing speedup_rate reads as 1 and the missing switched reads as false.
        SpeedupConfig config = new SpeedupConfig(new JSONObject("{\"speedup\":0.5,\"speed_down\":2}"));
        assertEquals(SpeedupConfig.DEFAULT_SPEEDUP, config.speedup, 0);
        assertEquals(SpeedupConfig.DEFAULT_SPEED_DOWN, config.speedDown, 0);
        assertEquals(1, config.speedupRate, 0);
        assertFalse(config.switched);
        assertFalse(config.running);
    }
}
