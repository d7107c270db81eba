/*
 * Gives out a Builder that holds the host Activity, and declares the callback that fires when the
 * ball is tapped.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;

/**
 * 圆形悬浮球.
 */
class AssistBall {

    public AssistBall() {
    }

    public static Builder newBuilder(Activity activity) {
        return new Builder(activity);
    }

    public interface OnAssistBallEventListener {

        /**
         * 球体被点击.
         */
        void onBallClick();
    }

    public static class Builder {

        public final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }
    }
}
