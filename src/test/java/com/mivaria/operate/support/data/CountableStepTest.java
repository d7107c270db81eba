/*
 * Tests CountableStep, which is given a number of steps and calls onResult once that many onStep
 * calls have arrived; Recorder logs each onResult call as stage:message.
 */
package com.mivaria.operate.support.data;

import static org.junit.Assert.assertEquals;

import com.mivaria.operate.support.AlResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CountableStepTest {

    static class Recorder extends CountableStep {
        final List<String> calls = new ArrayList<>();

        Recorder(int steps) {
            super(steps);
        }

        @Override
        public void onResult(int stage, String msg) {
            // Joins stage and message with a colon so the assertions can split them apart.
            calls.add(stage + ":" + msg);
        }
    }

    @Test
    public void reportsOnceAfterEveryStep() {
        Recorder ok = new Recorder(2);
        ok.onStep(new AlResult<Void>(0, true, "a"));
        assertEquals(0, ok.calls.size());
        ok.onStep(new AlResult<Void>(0, true, "b"));
        assertEquals(1, ok.calls.size());
        // Two successful steps report stage 0.
        assertEquals(0, Integer.parseInt(ok.calls.get(0).split(":")[0]));
        // A step past the count does not report again.
        ok.onStep(new AlResult<Void>(0, true, "late"));
        assertEquals(1, ok.calls.size());
    }

    @Test
    public void failureIsReportedOnlyWhenAllStepsAreIn() {
        Recorder r = new Recorder(2);
        r.onStep(new AlResult<Void>(3, false, "no token"));
        assertEquals(0, r.calls.size());
        r.onStep(new AlResult<Void>(0, true, "uris"));
        // The failed step's code 3 and message are reported, even though the later step succeeded.
        assertEquals("[3:no token]", r.calls.toString());
    }
}
