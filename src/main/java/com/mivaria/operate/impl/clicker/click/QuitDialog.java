/*
 * A quit dialog built on ActionDialog with a fixed width dimension; it shows a message loaded from
 * a string resource id. The message view is inflated from its stub only when that text is
 * non-empty, and it shows scrollable 15sp text.
 */
package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.support.app.ActionDialog;
import com.mivaria.operate.support.Res;

public class QuitDialog extends ActionDialog {

    public final CharSequence message;

    public QuitDialog(Activity activity, AbsDialog.Builder builder, int message) {
        super(activity, builder.setWidthRes(Res.dimen("thee_ope_impl_dialog_width_304")));
        // The resource id is turned into text once, when the dialog is built.
        this.message = DLLRes.getString(message);
    }

    @Override
    public void bindMessage() {
        // When the message is empty the stub is never inflated, so the dialog shows no message
        // area.
        if (!TextUtils.isEmpty(message)) {
            ViewStub viewStub = findViewById(Res.id("thee_ope_impl_component_stub_msg_view"));
            viewStub.inflate();
            // The TextView is looked up only after the stub has been inflated.
            TextView tvMessage = findViewById(Res.id("thee_ope_impl_component_tv_message"));
            // The plain float overload of setTextSize uses sp units.
            tvMessage.setTextSize(15);
            tvMessage.setMovementMethod(new ScrollingMovementMethod());
            tvMessage.setText(message);
        }
    }
}
