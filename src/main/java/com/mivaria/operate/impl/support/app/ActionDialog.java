/*
 * Adds a title and up to two action buttons to AbsDialog, filling them from the Builder in
 * bindContent. Each button comes from a ViewStub inflated only when the builder has text for it,
 * and the layout then switches between a divider for two buttons, a single-button background for
 * one, and hidden containers for none. Message content is left to subclasses through bindMessage.
 */
package com.mivaria.operate.impl.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

public abstract class ActionDialog extends AbsDialog {
    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    /**
     * A button counts as present with non-empty text or a positive resource id; an id of 0 or
     * below alone does not count.
     */
    public final boolean hasButtonContent(CharSequence text, int resId) {
        return !TextUtils.isEmpty(text) || resId > 0;
    }

    public void setButtonClickListener(int viewId, final int which, final DialogInterface.OnClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) {
            // The listener is wrapped in OnPreventMultipleClickListener and called with this
            // dialog and the which constant, as DialogInterface button callbacks expect.
            view.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }

    @Override
    public void bindContent() {
        // Title precedence: builder text, then a positive resource id; otherwise the layout's
        // title view is hidden only if it has no text of its own.
        if (builder.title != null) {
            setTitle(builder.title);
        } else if (builder.titleRes > 0) {
            setTitle(builder.titleRes);
        } else {
            TextView titleView = (TextView) findViewById(Res.id("thee_ope_impl_id_tv_dialog_title"));
            if (titleView != null) {
                if (TextUtils.isEmpty(titleView.getText())) {
                    titleView.setVisibility(View.GONE);
                }
            }
        }

        boolean hasNegative = hasButtonContent(builder.negativeText, builder.negativeTextRes);
        if (hasNegative) {
            // The stub is inflated before the negative TextView is looked up and filled.
            inflateStub(Res.id("thee_ope_impl_id_stub_negative_container"));

            // 如果传入的文本与文本资源都存在则优先取文本
            if (TextUtils.isEmpty(builder.negativeText)) {
                setViewText(Res.id("thee_ope_impl_id_tv_negative"), builder.negativeTextRes);
            } else {
                setViewText(Res.id("thee_ope_impl_id_tv_negative"), builder.negativeText);
            }
            if (builder.negativeListener != null) {
                setButtonClickListener(Res.id("thee_ope_impl_id_tv_negative"),
                        DialogInterface.BUTTON_NEGATIVE, builder.negativeListener);
            }
        }

        boolean hasPositive = hasButtonContent(builder.positiveText, builder.positiveTextRes);
        if (hasPositive) {
            inflateStub(Res.id("thee_ope_impl_id_stub_positive_container"));

            // 如果传入的文本与文本资源都存在则优先取文本
            if (TextUtils.isEmpty(builder.positiveText)) {
                setViewText(Res.id("thee_ope_impl_id_tv_positive"), builder.positiveTextRes);
            } else {
                setViewText(Res.id("thee_ope_impl_id_tv_positive"), builder.positiveText);
            }
            if (builder.positiveListener != null) {
                setButtonClickListener(Res.id("thee_ope_impl_id_tv_positive"),
                        DialogInterface.BUTTON_POSITIVE, builder.positiveListener);
            }
        }

        // The actions container stays visible only when at least one button is present.
        setViewShown(Res.id("thee_ope_impl_id_dialog_actions_container"), hasNegative || hasPositive);

        // With both buttons the divider stub separates them; with one, that button gets the
        // single-button background, and a lone negative button also takes the primary color.
        if (hasNegative && hasPositive) {
            inflateStub(Res.id("thee_ope_impl_id_stub_vertical_divider"));
        } else {
            if (hasNegative) {
                TextView textView = (TextView) findViewById(Res.id("thee_ope_impl_id_tv_negative"));
                textView.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
                textView.setBackgroundResource(Res.drawable("thee_ope_impl_support_dialog_btn_single_bg"));
            }

            if (hasPositive) {
                findViewById(Res.id("thee_ope_impl_id_tv_positive")).setBackgroundResource(
                        Res.drawable("thee_ope_impl_support_dialog_btn_single_bg"));
            }

            // With no buttons, the button row and the divider are also hidden by id.
            if (!hasNegative && !hasPositive) {
                View actionsContainer = findViewById(Res.id("thee_ope_impl_id_ll_container"));
                if (actionsContainer != null) {
                    actionsContainer.setVisibility(View.GONE);
                }

                View dividerView = findViewById(Res.id("thee_ope_impl_id_stub_vertical_divider"));
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
            }
        }

        // Width is applied here as well as on focus changes.
        applyDialogWidth();
    }
}
