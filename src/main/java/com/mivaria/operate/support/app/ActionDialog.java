/*
 * Fills the standard dialog parts from the builder: the title, up to two buttons inflated from
 * view stubs, and the action row around them. A button appears when it has non-empty text or a
 * positive resource id, and its text prefers the string over the resource. Button taps reach the
 * builder's listener through an OnPreventMultipleClickListener, which passes this dialog and the
 * matching BUTTON_ constant. setupMessage is left to subclasses.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

public abstract class ActionDialog extends AbsDialog {
    public ActionDialog(Activity context, Builder builder) {
        super(context, builder);
    }

    public final boolean hasContent(CharSequence title, int titleRes) {
        // For example, text "" with resource 0 counts as empty, while null text with a positive
        // resource id counts as content.
        return !TextUtils.isEmpty(title) || titleRes > 0;
    }

    @Override
    public void setupContent() {
        // A text title wins over the resource; with neither, a title view the layout left empty is
        // hidden.
        if (builder.title != null) {
            setTitle(builder.title);
        } else if (builder.titleRes > 0) {
            setTitle(builder.titleRes);
        } else {
            TextView textView = findViewById(Res.id("thee_id_tv_dialog_title"));
            if (textView != null && TextUtils.isEmpty(textView.getText())) {
                textView.setVisibility(View.GONE);
            }
        }

        final boolean hasNegative = hasContent(builder.negativeText, builder.negativeTextRes);
        if (hasNegative) {
            inflateStub(Res.id("thee_id_stub_negative_container"));
            // The resource text is used only when the string is null or empty.
            if (TextUtils.isEmpty(builder.negativeText)) {
                setTextResById(Res.id("thee_id_tv_negative"), builder.negativeTextRes);
            } else {
                setTextById(Res.id("thee_id_tv_negative"), builder.negativeText);
            }
            if (builder.negativeListener != null) {
                setButtonListener(Res.id("thee_id_tv_negative"), DialogInterface.BUTTON_NEGATIVE, builder.negativeListener);
            }
        }

        final boolean hasPositive = hasContent(builder.positiveText, builder.positiveTextRes);
        if (hasPositive) {
            inflateStub(Res.id("thee_id_stub_positive_container"));
            if (TextUtils.isEmpty(builder.positiveText)) {
                setTextResById(Res.id("thee_id_tv_positive"), builder.positiveTextRes);
            } else {
                setTextById(Res.id("thee_id_tv_positive"), builder.positiveText);
            }
            if (builder.positiveListener != null) {
                setButtonListener(Res.id("thee_id_tv_positive"), DialogInterface.BUTTON_POSITIVE, builder.positiveListener);
            }
        }

        // With no buttons the whole action container is hidden.
        setViewShown(Res.id("thee_id_dialog_actions_container"), hasNegative || hasPositive);

        // a divider only when both buttons are shown; a single button gets the full-width background
        if (hasNegative && hasPositive) {
            inflateStub(Res.id("thee_id_stub_vertical_divider"));
        } else {
            if (hasNegative) {
                TextView tvNegative = findViewById(Res.id("thee_id_tv_negative"));
                // A lone negative button gets the primary color and the single-button background;
                // a lone positive button gets only the background.
                tvNegative.setTextColor(Res.getColor(Res.color("thee_color_primary")));
                tvNegative.setBackgroundResource(Res.drawable("thee_ope_support_dialog_btn_single_bg"));
            }
            if (hasPositive) {
                View tvPositive = findViewById(Res.id("thee_id_tv_positive"));
                tvPositive.setBackgroundResource(Res.drawable("thee_ope_support_dialog_btn_single_bg"));
            }
            // With no buttons, the inner container and the divider, where present, are hidden as
            // well.
            if (!hasNegative && !hasPositive) {
                View v = findViewById(Res.id("thee_id_ll_container"));
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                v = findViewById(Res.id("thee_id_stub_vertical_divider"));
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
        // Sets the window width right away, before any focus change calls applyWidth again.
        applyWidth();
    }

    /**
     * No listener is set when the view is missing from the layout.
     */
    public void setButtonListener(int clickableId, final int which, final DialogInterface.OnClickListener listener) {
        final View clickable = findViewById(clickableId);
        if (clickable != null) {
            clickable.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }
}
