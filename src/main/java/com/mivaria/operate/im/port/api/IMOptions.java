/*
 * Carries the debug flag and server environment for IM init, defaulting to debug off and TEST;
 * setters return this for chaining.
 */
package com.mivaria.operate.im.port.api;

public class IMOptions {
    public boolean debug;
    public Env env;

    public IMOptions() {
        debug = false;
        env = Env.TEST;
    }

    public Env getEnv() {
        return env;
    }

    public boolean isDebug() {
        return debug;
    }

    public IMOptions setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public IMOptions setEnv(Env env) {
        this.env = env;
        return this;
    }
}
