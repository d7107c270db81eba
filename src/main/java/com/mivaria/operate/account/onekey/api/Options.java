/*
 * Chainable settings for LoginNonPassword.init: an enabled flag that defaults to false, and a
 * Context. QuickLogin passes enabled false with the application context.
 */
package com.mivaria.operate.account.onekey.api;

import android.content.Context;

public final class Options {
    public boolean enabled;
    public Context context;

    public Options setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Options setContext(Context context) {
        this.context = context;
        return this;
    }

    public Context getContext() {
        return context;
    }
}
