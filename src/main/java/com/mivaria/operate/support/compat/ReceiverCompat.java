package com.mivaria.operate.support.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.mivaria.operate.support.AlContext;

/**
 * Registers broadcast receivers on the application context. From Android 13 (SDK 33) a
 * receiver must say whether other apps may reach it; these are kept private to the app.
 */
public class ReceiverCompat {

    /**
     * Same value as the platform's Context.RECEIVER_NOT_EXPORTED flag.
     */
    public static final int RECEIVER_NOT_EXPORTED = 0x4;

    public static Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registered on the application context, so it must be unregistered on that same context.
        return registerReceiver(AlContext.appContext(), receiver, filter);
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Older releases get the two-argument call without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }
}
