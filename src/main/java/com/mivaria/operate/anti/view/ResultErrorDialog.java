/*
 * Action dialog that shows a message supplied by the caller in the tip content view. After dismiss
 * is called, it closes 800 ms later through a Handler.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class ResultErrorDialog extends ActionDialog {

    public final String message;

    public ResultErrorDialog(Activity activity, AbsDialog.Builder builder, String message) {
        super(activity, builder);
        this.message = message;
    }

    @Override
    public void setupMessage() {
        TextView textView = findViewById(Res.id("thee_ope_account_tip_id_tv_content"));
        // The layout passed in through the builder must contain the tip content view, or this
        // lookup yields nothing to set text on.
        textView.setText(this.message);
    }

    @Override
    public void dismiss() {
        new Handler().postDelayed(this::dismissNow, 800);
    }

    private void dismissNow() {
        super.dismiss();
    }

}
