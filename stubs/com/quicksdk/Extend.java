/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the entry that passes a channel's
 * extra-function results on to the game's plugin handler.
 */
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

public class Extend {

    /**
     * Receives what channel adapters pass with callPlugin.
     */
    public interface PluginHandler {
        void onPlugin(Activity activity, int funcType, Object... params);
    }

    private static final Extend INSTANCE = new Extend();

    private PluginHandler pluginHandler;

    public static Extend getInstance() {
        return INSTANCE;
    }

    public void setPluginHandler(PluginHandler handler) {
        this.pluginHandler = handler;
    }

    public void callPlugin(Activity activity, int funcType, Object... params) {
        Log.d("quicksdk", "callPlugin " + funcType);
        PluginHandler handler = pluginHandler;
        if (handler != null) {
            handler.onPlugin(activity, funcType, params);
        }
    }
}
