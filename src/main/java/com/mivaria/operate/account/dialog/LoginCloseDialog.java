/*
 * An action dialog that closes itself when sendCloseBroadcast is called. The constructor registers
 * a receiver for a game-specific action, and dismiss unregisters it through the owner activity's
 * application.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.compat.ReceiverCompat;

/**
 * Dialog that dismisses itself when the close-login broadcast is received.
 */
public class LoginCloseDialog extends ActionDialog {

    /**
     * The action is suffixed with the game id, so a dialog only reacts to broadcasts for its own
     * game. It is evaluated when the class loads, so TheeOperate options must already be set by
     * then.
     */
    public static final String ACTION_CLOSE_LOGIN_DIALOG = "close.login.dialog" + TheeOperate.getOptions().getGameId();
    public BroadcastReceiver closeReceiver;

    public LoginCloseDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
        registerCloseReceiver();
    }

    @Override
    public void setupMessage() {

    }

    public static void sendCloseBroadcast(Activity activity) {
        if (activity == null) return;

        final Intent intent = new Intent(ACTION_CLOSE_LOGIN_DIALOG);
        activity.sendBroadcast(intent);
    }

    private void registerCloseReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLOSE_LOGIN_DIALOG);
        closeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any throwable from dismiss is swallowed so that a close broadcast cannot
                    // crash the receiver.
                    dismiss();
                } catch (Throwable ignored) {
                }
            }
        };
        ReceiverCompat.registerReceiver(closeReceiver, filter);
    }

    @Override
    public void dismiss() {
        // Clearing the field makes later dismiss calls skip the unregister step.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.dismiss();
    }

}
