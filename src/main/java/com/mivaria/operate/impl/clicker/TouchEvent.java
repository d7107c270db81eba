/*
 * Holds one touch sample or clicker spot: position, action, capture time, and spot settings for
 * order, repeat count, press duration and interval. It can be built from a live MotionEvent, a
 * Builder, plain values, a JSON object using the same keys that toString writes, or a compact JSON
 * array. The defaults of 1 repeat, 80 ms press and 1000 ms interval come from the field
 * initialisers, the Builder and the JSON object constructor.
 */
package com.mivaria.operate.impl.clicker;

import org.json.JSONArray;
import org.json.JSONObject;

public class TouchEvent {
    public int action; // ACTION_DOWN / ACTION_CANCEL / ACTION_UP...
    public float touchX;
    public float touchY;
    /**
     * Wall-clock milliseconds; postTouchEvents uses the differences between samples as replay
     * delays.
     */
    public long sampleTime;

     public boolean isSelected;
     public boolean isLocked;
     public int seqId; // 执行顺序
     public int clickRepeat = 1; // 点击次数(重复)
     public int clickInterval = 1000; // 点击间隔(ms)
     public int pressDuration = 80; // 点击停顿(ms)

    /**
     * Records the wall-clock time at construction, not the event's own time; getAction keeps
     * pointer-index bits, so only values equal to the plain actions are later replayed.
     */
    public TouchEvent(android.view.MotionEvent motionEvent) {
        this.sampleTime = System.currentTimeMillis();
        this.action = motionEvent.getAction();
        this.touchX = motionEvent.getX();
        this.touchY = motionEvent.getY();
    }

    private TouchEvent(Builder b) {
        this.touchX = b.x;
        this.touchY = b.y;
        this.sampleTime = b.sampleTime;
        this.action = b.action;
        this.seqId = b.seqId;
        this.clickRepeat = b.clickRepeat;
        this.pressDuration = b.pressDuration;
        this.clickInterval = b.clickInterval;
    }

    /**
     * Writes the same keys the JSONObject constructor reads, so a spot can be saved and restored;
     * isSelected and isLocked are not written.
     */
    @Override
    public String toString() {
        return "{" +
                "\"sample_at\":" + sampleTime +
                ",\"action\":" + action +
                ",\"x\":" + touchX +
                ",\"y\":" + touchY +
                ",\"seq_id\":" + seqId +
                ",\"click_repeat\":" + clickRepeat +
                ",\"press_duration\":" + pressDuration +
                ",\"click_interval\":" + clickInterval +
                '}';
    }

    public static class Builder {
        public float x;
        public float y;
        /**
         * Defaults to the time the builder was created.
         */
        public long sampleTime = System.currentTimeMillis();
        public int action;
        public int seqId;
        public int clickRepeat = 1; // 点击次数(重复)
        public int pressDuration = 80; // 点击停顿(ms)
        public int clickInterval = 1000; // 点击间隔(ms)

        public Builder setX(float x) {
            this.x = x;
            return this;
        }

        public Builder setY(float y) {
            this.y = y;
            return this;
        }
        public Builder setSampleTime(long sampleTime) {
            this.sampleTime = sampleTime;
            return this;
        }
        public Builder setAction(int action) {
            this.action = action;
            return this;
        }
        public Builder setSeqId(int seqId) {
            this.seqId = seqId;
            return this;
        }

        public Builder setClickRepeat(int clickRepeat) {
            this.clickRepeat = clickRepeat;
            return this;
        }
        public Builder setPressDuration(int pressDuration) {
            this.pressDuration = pressDuration;
            return this;
        }
        public Builder setClickInterval(int clickInterval) {
            this.clickInterval = clickInterval;
            return this;
        }
        public TouchEvent build() {
            return new TouchEvent(this);
        }
    }

    /**
     * Leaves sampleTime at 0 and the spot settings at their defaults.
     */
    public TouchEvent(float x, float y, int action, int seqId) {
        this.seqId = seqId;
        this.action = action;
        this.touchX = x;
        this.touchY = y;
    }
    /**
     * Missing keys give 0 for the int fields and NaN for x or y, because optDouble returns NaN by
     * default.
     */
    public TouchEvent(JSONObject jsonTouch) {
        this.seqId = jsonTouch.optInt("seq_id");
        this.action = jsonTouch.optInt("action");
        this.touchX = (float) jsonTouch.optDouble("x");
        this.touchY = (float) jsonTouch.optDouble("y");
        this.sampleTime = jsonTouch.optLong("sample_at");
        this.clickRepeat = jsonTouch.optInt("click_repeat", 1);
        this.clickInterval = jsonTouch.optInt("click_interval", 1000);
        this.pressDuration = jsonTouch.optInt("press_duration", 80);
    }
    /**
     * Array order is time, action, x, y; x and y are read as ints, so fractions are dropped, and a
     * null array leaves every field at its default.
     */
    public TouchEvent(JSONArray motion) {
        if (motion == null) return;
        this.sampleTime = motion.optLong(0);
        this.action = motion.optInt(1);
        this.touchX = motion.optInt(2);
        this.touchY = motion.optInt(3);
    }
}
