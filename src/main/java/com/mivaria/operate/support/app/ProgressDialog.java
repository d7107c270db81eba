/*
 * Shows a small wrap-content dialog with a circular progress image and an optional message. Both
 * constructors use the same layout, width and theme, and the message is resolved when the dialog
 * is built. setupContent writes the message, setupMessage colors the progress image, and each
 * window focus change reapplies that color.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.progress.CircleProgressController;

public class ProgressDialog extends AbsDialog {

    /**
     * Fixed at construction; setMessage changes the displayed text without touching this field.
     */
    public final CharSequence message;

    @Override
    public void setupContent() {
        // A null or empty message leaves the layout's own text.
        if (!TextUtils.isEmpty(message)) {
            setTextById(Res.id("thee_id_tv_progress_message"), message);
        }
    }

    @Override
    public void setupMessage() {
        ImageView imageView = findViewById(Res.id("thee_id_iv_cpb"));
        CircleProgressController.apply(imageView,
                Res.getColor(Res.color("thee_color_progress")),
                0
        );
    }

    public ProgressDialog(Activity context, int messageId) {
        super(context, new Builder()
                .layout(Res.layout("thee_ope_support_dialog_progress_layout"))
                .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                .theme(Res.style("thee.Theme.Dialog.Base"))
        );
        // The resource is resolved here, once, into text.
        this.message = Res.getString(messageId);
    }

    public ProgressDialog(Activity context, CharSequence message) {
        super(context, new Builder()
                .layout(Res.layout("thee_ope_support_dialog_progress_layout"))
                .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                .theme(Res.style("thee.Theme.Dialog.Base"))
        );
        this.message = message;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the same progress setup as setupMessage again on every focus change, gained or
        // lost.
        ImageView imageView = findViewById(Res.id("thee_id_iv_cpb"));
        CircleProgressController.apply(imageView,
                Res.getColor(Res.color("thee_color_progress")),
                0
        );
    }

    public void setMessage(int messageId) {
        setTextResById(Res.id("thee_id_tv_progress_message"), messageId);
    }

    /**
     * Builds and shows in one call and returns the dialog so the caller can dismiss it.
     */
    public static ProgressDialog show(Activity context, int messageId) {
        ProgressDialog dialog = new ProgressDialog(context, messageId);
        dialog.show();
        return dialog;
    }
}
