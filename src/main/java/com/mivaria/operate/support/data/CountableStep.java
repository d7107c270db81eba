package com.mivaria.operate.support.data;

import com.mivaria.operate.support.AlResult;

/**
 * Joins a fixed number of steps: once every step has reported, {@link #onResult(int, String)}
 * is called once, with 0 when all of them succeeded, else the code and message of the first
 * step that failed.
 */
public abstract class CountableStep {

    public final int steps;
    public int done;
    public AlResult<?> failure;

    public CountableStep(int steps) {
        this.steps = steps;
    }

    public void onStep(AlResult<?> result) {
        int stage;
        String msg;
        synchronized (this) {
            // Reports after the last step are ignored, so onResult runs at most once. With steps
            // of 0 or less every report is ignored.
            if (done >= steps) return;
            if (!result.success() && failure == null) {
                failure = result;
            }
            // Only the first failure is kept, but later failures still count toward done.
            if (++done < steps) return;
            if (failure == null) {
                stage = 0;
                // When all steps succeed, the message comes from the last step to report.
                msg = result.message();
            } else {
                // A failure with code 0 is reported as 1, so stage 0 always means success.
                stage = failure.code() != 0 ? failure.code() : 1;
                msg = failure.message();
            }
        }
        // onResult is called outside the lock.
        onResult(stage, msg);
    }

    /**
     * @param stage 0 when every step succeeded, else the failed step's code
     */
    public abstract void onResult(int stage, String msg);
}
