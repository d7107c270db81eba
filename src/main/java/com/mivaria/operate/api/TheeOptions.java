/*
 * Holds the start-up settings, built once through the nested Builder. The Builder reduces the
 * context to its application context and applies defaults before any setter runs. All built fields
 * are final except compatNotch. Orientation is resolved at read time: getOrientation prefers the
 * requested orientation of the activity held by OperateProvider and falls back to the configured
 * value, and isPortrait reads that result.
 */
package com.mivaria.operate.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.mivaria.operate.provider.OperateProvider;

/**
 * The type Operate options.
 */
public class TheeOptions {

    public final Context appContext;
    public final boolean debugEnabled;
    public final int orientation;
    public final String gameId;
    /**
     * The only non-final setting, so setCompatNotch can still change it after build.
     */
    public boolean compatNotch;
    public final boolean checkEnable;

    /**
     * Copies the builder's fields, so changing the builder later does not affect an options object
     * already built.
     */
    public TheeOptions(Builder builder) {
        appContext = builder.context;
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        gameId = builder.gameId;
        compatNotch = builder.compatNotch;
        checkEnable = builder.checkEnable;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameId() {
        return gameId;
    }

    public int getOrientation() {
        // With a live activity, its current requested orientation wins, even a value the builder
        // would reject, such as an unspecified orientation.
        final Activity activity = OperateProvider.getInstance().getActivity();
        return activity == null ? orientation : activity.getRequestedOrientation();
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isPortrait() {
        final int ori = getOrientation();
        // Only the fixed and sensor portrait constants return true; every other value, reverse
        // portrait included, returns false.
        return ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public void setCompatNotch(boolean compatNotch) {
        this.compatNotch = compatNotch;
    }

    @Override
    public String toString() {
        return "TheeOptions{" + "mDebugEnabled=" + debugEnabled + ", mOrientation=" + orientation
                + ", mGameKey='" + gameId + '\'' + ", mCompatNotch=" + compatNotch + ", mCheckEnable=" + checkEnable
                + '}';
    }

    /**
     * The type Operate options builder.
     */
    public static class Builder {

        public Context context;
        public boolean debugEnabled;
        public int orientation;
        public String gameId;
        public boolean compatNotch;
        public boolean checkEnable;

        /**
         * Instantiates a new Operate options builder.
         *
         * @param context the context
         */
        public Builder(Context context) {
            this.context = context;
            // A null context is kept as null rather than rejected; otherwise only the application
            // context is stored, so the options never hold the activity passed in.
            if (this.context != null) this.context = this.context.getApplicationContext();
            resetDefaults();
        }

        public TheeOptions build() {
            return new TheeOptions(this);
        }

        public Builder compatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public Builder setCheckEnable(boolean checkEnable) {
            this.checkEnable = checkEnable;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            // Values outside the four accepted constants are dropped silently and the previous
            // value stays, for example the landscape default from resetDefaults.
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        public final boolean isValidOrientation(int orientation) {
            return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        /**
         * gameId and compatNotch are not reset here and keep their Java defaults, null and false,
         * unless set.
         */
        public final void resetDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            checkEnable = true;
        }
    }
}
