/*
 * Action dialog base whose dismiss closes the dialog 800 ms later through a Handler, swallowing
 * any exception from that close. Its setupMessage is empty, so subclasses fill their views in
 * their own overrides or in onCreate.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.os.Handler;

import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class DelayedCloseDialog extends ActionDialog {

    public DelayedCloseDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
        setOwnerActivity(activity);
    }

    @Override
    public void setupMessage() {
        //do nothing
    }

    @Override
    public void dismiss() {
        new Handler().postDelayed(this::performDismiss, 800);
    }

    private void performDismiss() {
        try {
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

}
