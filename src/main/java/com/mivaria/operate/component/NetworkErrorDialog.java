/*
 * A non-cancelable action dialog with a fixed width, layout and title that reports a network
 * error; its one wired button opens the system Wi-Fi settings.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class NetworkErrorDialog extends ActionDialog {

    public NetworkErrorDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder
                .width(Res.dimen("thee_dialog_width_304"))
                .layout(Res.layout("thee_ope_network_error_dialog"))
                .cancelable(false)
                .title(Res.string("thee_ope_network_error_dialog_title"))
        );
    }

    @Override
    public void setupMessage() {
        setClickListener(Res.id("thee_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // resolveActivity returns null when nothing on the device handles the Wi-Fi
                // settings intent, and starting it then would throw ActivityNotFoundException; in
                // that case the failure is only logged and the dialog is left as is.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    AlLog.e("can not open wifi settings");
                }
            }
        });
    }
}
