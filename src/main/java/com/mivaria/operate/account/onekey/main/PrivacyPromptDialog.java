/*
 * Builds its view in onCreate from the model's privacy dialog layout, finding each part by
 * resource name and skipping any the layout lacks. The privacy text comes from an anonymous
 * PrivacyStringBuilder that passes link taps on to the subclass's onPrivacyClick, with the owner
 * activity set in the constructor. Subclasses supply what confirm does and how a privacy link
 * opens.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.support.Res;

/**
 * Asks for the privacy terms' agreement when login is pressed with the box unticked. It shows the model's privacy
 * dialog layout: the privacy text with its links, cancel (just closes) and confirm (closes, then onConfirm).
 */
public abstract class PrivacyPromptDialog extends Dialog {

    public final LoginUiModel model;

    public PrivacyPromptDialog(Activity activity, LoginUiModel model) {
        super(activity);
        this.model = model;
        // The link builder below returns getOwnerActivity, so link taps get this activity.
        setOwnerActivity(activity);
    }

    public abstract void onConfirm();

    public abstract void onPrivacyClick(Activity activity, PrivacySpannableHolder.Privacy privacy);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(model.getPrivacyDialogLayoutRes());

        TextView tvPrivacy = findViewById(Res.id("ct_account_dialog_privacy"));
        // A layout without this view just shows no privacy text; cancel and confirm are optional
        // in the same way.
        if (tvPrivacy != null) {
            tvPrivacy.setText(new PrivacyStringBuilder() {
                @Override
                public void onPrivacyClick(Activity activity, PrivacySpannableHolder.Privacy privacy) {
                    PrivacyPromptDialog.this.onPrivacyClick(activity, privacy);
                }

                @Override
                public Activity getActivity(View widget) {
                    return getOwnerActivity();
                }
            }.createSpannable(model));
            // Without LinkMovementMethod the clickable spans would not react to taps.
            tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        }

        View cancel = findViewById(Res.id("ct_account_dialog_cancel"));
        if (cancel != null) {
            cancel.setOnClickListener(v -> dismiss());
        }
        View confirm = findViewById(Res.id("ct_account_dialog_confirm"));
        if (confirm != null) {
            confirm.setOnClickListener(v -> {
                // The dialog is closed first, so onConfirm runs with it already gone.
                dismiss();
                onConfirm();
            });
        }
    }
}
