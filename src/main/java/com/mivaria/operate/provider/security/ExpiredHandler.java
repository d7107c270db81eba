/*
 * Shows a dialog that cannot be cancelled when the encryption parameters have expired, letting the
 * user quit the app or re-run crypt setup through the shared OperateProvider. The static shown
 * flag is set once the dialog is on screen and cleared only after a retry succeeds, so further
 * expiry reports add no new dialog while one is up.
 */
package com.mivaria.operate.provider.security;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.data.ResultListenerIS;

public class ExpiredHandler {
    /**
     * Static because each expiry creates a fresh handler, so an instance field could not stop
     * duplicates; only a retry reporting code 0 resets it.
     */
    public static boolean shown = false;

    public ExpiredHandler() {}

    public void onExpired(final Activity activity, final int code) {
        // The flag is read on the calling thread, and the dialog itself is built and shown on the
        // UI thread via runOnUiThread, as Android dialogs require.
        if (!shown) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showExpiredDialog(activity, code);
                }
            });
        }
    }

    public final void showExpiredDialog(final Activity activity, int code) {
        // The code argument is handed to ConfirmDialog next to the builder; the dialog cannot be
        // cancelled, so only one of its two buttons closes it.
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder().cancelable(false)
                .negativeButton(Res.string("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApiMain.exitApp(activity);
                    }
                })
                .positiveButton(Res.string("thee_ope_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Re-fetches the AES key, IV and URI rules; the dialog stays open until
                        // the callback reports code 0.
                        OperateProvider.getInstance().getCryptProvider().initCrypt(new ResultListenerIS() {
                            @Override
                            public void onResult(int code, String msg) {
                                if (code == 0) {
                                    dialog.dismiss();
                                    shown = false;
                                } else {
                                    // On failure the dialog stays up and shown stays true, so the
                                    // user can press retry again.
                                    ActivityExt.toast(msg);
                                }
                            }
                        });
                    }
                }), code) {

            @Override
            public void show() {
                super.show();
                // Set inside the override so the flag turns true only when the dialog has actually
                // been shown.
                shown = true;
            }
        };

        dialog.show();
    }
}
