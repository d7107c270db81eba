/*
 * Shows an HtmlDialog in a black fullscreen theme with the shared HTML layout, full width (-1 is
 * MATCH_PARENT) and cancelable, then after its message setup moves the content below the status
 * bar when the owner activity is in portrait.
 */
package com.mivaria.operate.component;

import android.app.Activity;

import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;

public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(Activity activity, String entryUrl, AbsDialog.Builder builder) {
        this(activity, entryUrl, 0, builder);
    }

    public HtmlFullScreenDialog(Activity activity, String entryUrl, int delayInMillis, AbsDialog.Builder builder) {
        super(activity, entryUrl, delayInMillis, builder
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .layout(Res.layout("thee_ope_support_fragment_html"))
                .width(-1)
                .cancelable(true));
        // applyToDialog decides portrait from the owner activity, so the owner has to be set here
        // for that check to work.
        setOwnerActivity(activity);
    }

    @Override
    public void setupMessage() {
        super.setupMessage();
        NotchScreenCompat.applyToDialog(this);
    }


}
