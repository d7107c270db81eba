/*
 * STAND-IN for ShadowHook (com.bytedance.shadowhook), an inline native-hook framework that needs its native library
 * and the device's runtime. Neither is present here, so this is not the library: it keeps the members the SDK calls
 * (init with a config built by ConfigBuilder) and init answers a failure code, as it does when the native part can't
 * be loaded.
 */
package com.bytedance.shadowhook;

public final class ShadowHook {

    /** init succeeded. */
    public static final int ERRNO_OK = 0;
    /** the native part could not be loaded. */
    public static final int ERRNO_LOAD_LIBRARY = 100;

    public enum Mode {
        SHARED, UNIQUE
    }

    public static final class Config {
        public final Mode mode;

        Config(Mode mode) {
            this.mode = mode;
        }
    }

    public static final class ConfigBuilder {
        private Mode mode = Mode.SHARED;

        public ConfigBuilder setMode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Config build() {
            return new Config(mode);
        }
    }

    private static int initErrno = -1;

    private ShadowHook() {
    }

    public static synchronized int init(Config config) {
        if (config == null) {
            throw new IllegalArgumentException("config is required");
        }
        if (initErrno == -1) {
            initErrno = ERRNO_LOAD_LIBRARY; // no native hook runtime on this runtime
        }
        return initErrno;
    }
}
