package com.mivaria.operate.im.port.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.compat.ReceiverCompat;

/**
 * Start service and other.
 */
public class ServiceLauncher {
    /**
     * Call the content provider at the uri.
     *
     * @param context Context.
     * @param uri     Provider uri.
     */
    public static void callProvider(Context context, Uri uri) {
        // Only reaching the provider matters: method and arg are empty, and the returned Bundle is
        // dropped.
        if (context == null || uri == null) {
            return;
        }

        try {
            context.getContentResolver().call(uri, "", "", null);
        } catch (Throwable e) {
            IMLogger.logVerbose(e, "start provider exception: %s", uri.toString());
        }
    }

    /**
     * Start service by intent.
     *
     * @param context Context.
     * @param intent  Intent.
     */
    public static void startService(Context context, Intent intent) {
        // Null arguments return silently, without logging.
        if (context == null || intent == null) {
            return;
        }

        // Failures such as a SecurityException or a refused background start are logged at verbose
        // level and swallowed, so callers cannot tell whether the service started.
        try {
            context.startService(intent);
        } catch (Throwable e) {
            IMLogger.logVerbose(e, "start server exception: %s", intent.getAction());
        }
    }

    /**
     * Stop service by an intent.
     *
     * @param context Context.
     * @param intent  Intent.
     */
    public static void stopService(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        try {
            context.stopService(intent);
        } catch (Throwable e) {
            IMLogger.logVerbose(e, "stop service exception: %s", intent.getAction());
        }
    }

    /**
     * Send broadcast by intent.
     *
     * @param context Context.
     * @param intent  Intent.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        try {
            // The action and extras are logged before sending, and a throw from logging also skips
            // the send.
            AlLog.v("send broadcast, action: %s, bundle: %s",
                    intent.getAction(),
                    Misc.toString(intent.getExtras()));

            context.sendBroadcast(intent);
        } catch (Throwable e) {
            IMLogger.logVerbose(e, "start server exception: %s", intent.getAction());
        }
    }

    /**
     * Register a broadcast receiver.
     *
     * @param context  Context.
     * @param receiver Broadcast receiver.
     * @param filter   IntentFilter.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (context == null || receiver == null || filter == null) {
            return;
        }

        // Unlike the other methods, exceptions from registration are not caught here.
        ReceiverCompat.registerReceiver(receiver, filter);
    }

    /**
     * Unregister a broadcast receiver.
     *
     * @param context  Context.
     * @param receiver Broadcast receiver.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged and swallowed.
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable e) {
            IMLogger.logVerbose(e, "unregister receiver exception: %s", receiver.getClass().getName());
        }
    }
}
