/*
 * Confirmation dialog with a fixed width and layout and an optional scrollable message, which is
 * inflated into a stub only when it is non-empty.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

public class ConfirmDialog extends ActionDialog {
    public CharSequence message;


    public ConfirmDialog(Activity activity, Builder builder) {
        // The passed builder is changed in place, so any width and layout the caller set are
        // overwritten.
        super(activity, builder.width(Res.dimen("thee_dialog_width_304"))
                .layout(Res.layout("thee_ope_support_dialog_confirm_layout")));
    }

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        this(activity, builder);
        this.message = message;
    }

    public ConfirmDialog(Activity activity, Builder builder, int message) {
        this(activity, builder);
        // The resource is resolved at construction time against the activity's resources.
        this.message = activity.getString(message);
    }

    @Override
    public void setupMessage() {
        if (!TextUtils.isEmpty(message)) {
            ViewStub vsMsg = findViewById(Res.id("thee_component_stub_msg_view"));
            vsMsg.inflate();
            TextView tvMsg = findViewById(Res.id("thee_component_tv_message"));
            // ScrollingMovementMethod lets a long message scroll within the text view's bounds.
            tvMsg.setMovementMethod(new ScrollingMovementMethod());
            tvMsg.setText(message);
        }
    }
}
