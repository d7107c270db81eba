/*
 * Shows a non-cancelable loading dialog with a rotating icon while a login click is being handled.
 * The constructor blocks cancel by back press and by outside touch, and installs its own key
 * listener. onCreate sets the layout. Each window focus change looks up the image view, sets the
 * icon and restarts the rotation.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mivaria.operate.support.Res;

public class CmProgressDialog extends AlertDialog {

    public final int iconResId;

    public CmProgressDialog(Context context, int iconResId) {
        super(context);
        this.iconResId = iconResId;

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Any key release dismisses the dialog, but only the back key is reported as consumed, so
        // other keys still reach the default handling.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    dialogInterface.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout("umcsdk_loading_alert"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView imageView = (ImageView) findViewById(Res.id("ct_account_login_loading"));

        imageView.setImageResource(iconResId);
        Animation rotate = AnimationUtils.loadAnimation(getContext(), Res.anim("ct_account_rotate_anim_iv"));
        imageView.startAnimation(rotate);
    }
}
