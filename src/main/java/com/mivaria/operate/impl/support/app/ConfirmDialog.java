/*
 * A title, message and buttons dialog that forces the 304 width and the confirm layout onto the
 * builder, then shows an optional message.
 */
package com.mivaria.operate.impl.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * 确认对话框（标题+消息+按钮）
 */
public class ConfirmDialog extends ActionDialog {
    public CharSequence message;

    /**
     * The passed builder is modified in place, overwriting any width or layout set on it earlier.
     */
    public ConfirmDialog(Activity activity, Builder builder) {
        super(activity, builder
                .setWidthRes(Res.dimen("thee_ope_impl_dialog_width_304"))
                .setLayout(Res.layout("thee_ope_impl_support_dialog_confirm_layout")));
    }

    public ConfirmDialog(Activity activity, Builder builder, int resId) {
        this(activity, builder);

        // Read through the activity's own getString, unlike the DLLRes lookups; assigning after
        // the chained constructor still precedes bindMessage, which runs from onCreate.
        message = activity.getString(resId);
    }

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        this(activity, builder);

        this.message = message;
    }

    @Override
    public void bindMessage() {
        // A null or empty message leaves the stub uninflated; otherwise the text view is made
        // scrollable for long text.
        if (!TextUtils.isEmpty(message)) {
            ((ViewStub)findViewById(Res.id("thee_ope_impl_component_stub_msg_view"))).inflate();

            TextView messageView = (TextView)findViewById(Res.id("thee_ope_impl_component_tv_message"));
            messageView.setMovementMethod(new ScrollingMovementMethod());
            messageView.setText(message);
        }
    }
}
