/*
 * Dialog for a manual check step. onCreate looks up the layout views, fills them from a
 * ManualCheckEntity, wires click handlers and label-link handling, then applies the entity dim
 * amount. Close and switch-account taps go to listeners supplied by the caller, and the link view
 * opens the customer provider for the owner activity. Anchor taps inside the AlignTextViews come
 * back to onFinished, which passes the url to ALabelSupport. Closing goes through the delayed
 * dismiss inherited from DelayedCloseDialog.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.anti.entity.SwitchAccountButtonEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

public class ManualCheckDialog extends DelayedCloseDialog implements AlListener<String> {

    public final ManualCheckEntity entity;
    public final View.OnClickListener closeClickListener;
    public final View.OnClickListener accountClickListener;

    public ManualCheckDialog(Activity activity, ManualCheckEntity entity, View.OnClickListener closeClicker, View.OnClickListener switchAccountClicker) {
        // The layout is fixed, and the width dimension is chosen by whether options report
        // portrait.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_auth_manual_check_dialog"))
                .width(Res.dimen(TheeOperate.getOptions().isPortrait() ? "thee_ope_aga_guest_auth_w_port" : "thee_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);

        this.entity = entity;
        this.closeClickListener = closeClicker;
        this.accountClickListener = switchAccountClicker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps do not close the dialog, so the close icon is the only visible exit, and it
        // appears only when the entity supplies a close func.
        setCanceledOnTouchOutside(false);

        ImageView ivClose = findViewById(Res.id("thee_ope_manual_id_iv_close"));
        LinearLayout llAccount = findViewById(Res.id("thee_ope_manual_id_ll_account"));
        TextView tvAccount = findViewById(Res.id("thee_ope_manual_id_tv_account"));

        AlignTextView atvTitle = findViewById(Res.id("thee_ope_manual_id_atv_title"));
        AlignTextView atvTip = findViewById(Res.id("thee_ope_manual_id_atv_warn_tip"));
        AlignTextView atvTips = findViewById(Res.id("thee_ope_manual_id_atv_tip"));

        AlignTextView atvFlink = findViewById(Res.id("thee_ope_manual_id_atv_foreign"));
        AlignTextView atvLink = findViewById(Res.id("thee_ope_manual_id_atv_link"));
        TextView tvButton = findViewById(Res.id("thee_ope_manual_id_tv_review"));
        AlignTextView atvLawContent = findViewById(Res.id("thee_ope_manual_id_atv_destroy"));

        // Content is bound before listeners. Inside bindContent, the container and divider
        // visibility is read from the text views after their setContent calls.
        bindContent(ivClose, llAccount, tvAccount, atvTitle, atvTip, atvTips, tvButton, atvFlink, atvLink, atvLawContent);
        bindClickListeners(ivClose, llAccount, tvButton, atvLink, atvFlink);
        bindLabelClicks(atvTitle, atvTip, atvTips, atvLink, atvFlink, atvLawContent);
        setDimAmount(entity.getTransparency());
    }

    public final void bindContent(ImageView ivClose, LinearLayout llAccount, TextView tvAccount, AlignTextView atvTitle, AlignTextView atvErrTips, AlignTextView atvTips, TextView tvReview, AlignTextView atvFlink, AlignTextView atvLink, AlignTextView atvLawContent) {
        // The close icon is GONE when the close button func is null or empty, and VISIBLE
        // otherwise.
        boolean empty = TextUtils.isEmpty(entity.getCloseButton().getFunc());
        ivClose.setVisibility(empty ? View.GONE : View.VISIBLE);

        SwitchAccountButtonEntity switchAccount = entity.getSwitchAccount();
        // A hidden account row uses INVISIBLE rather than GONE, so it keeps its layout space.
        llAccount.setVisibility(switchAccount.isVisible() ? View.VISIBLE : View.INVISIBLE);
        tvAccount.setText(switchAccount.getName());

        atvTitle.setContent(entity.getTitle(), Res.color("thee_ope_color_333333"), 3, 15);

        ImageView ivErrTips = findViewById(Res.id("thee_ope_manual_id_iv_warn_tip"));
        atvErrTips.setContent(entity.getErrTips(), Res.color("thee_ope_color_ff5b45"), 2, 12);

        // The warn icon shows only when getErrTipsIcon() is exactly 1.
        ivErrTips.setVisibility(entity.getErrTipsIcon() == 1 ? View.VISIBLE : View.GONE);
        View llErrTips = findViewById(Res.id("thee_ope_manual_id_ll_warn_tip"));
        // Takes the error text visibility as it stands after setContent. The wrapper row is hidden
        // only when neither the icon nor the text is VISIBLE.
        llErrTips.setVisibility((ivErrTips.getVisibility() == View.VISIBLE || atvErrTips.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

        atvTips.setContent(entity.getTips(), Res.color("thee_ope_color_bbbbbb"), 2, 13);
        atvFlink.setContent(entity.getLink().getName(), Res.color("thee_ope_color_primary"), 2, 13);
        atvLink.setContent(entity.getAuthLink().getName(), Res.color("thee_ope_color_primary"), 2, 13);

        View viewLine = findViewById(Res.id("thee_ope_manual_id_view_line"));
        // The divider shows only when both link views are VISIBLE. For example, if the foreign
        // link is visible and the auth link is not, the line is hidden while the links row stays.
        viewLine.setVisibility((atvFlink.getVisibility() == View.VISIBLE && atvLink.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

        View llLinks = findViewById(Res.id("thee_ope_manual_id_ll_link"));
        // The links row hides only when neither link view is VISIBLE.
        llLinks.setVisibility((atvFlink.getVisibility() == View.VISIBLE || atvLink.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

        // The review button disappears when its name is null or empty.
        setTextOrHide(tvReview, entity.getButton().getName());

        atvLawContent.setContent(entity.getLawContent().getContent(), Res.color("thee_ope_color_bbbbbb"), 2, 11);
    }

    /**
     * Null or empty text makes the view GONE; any other value shows the view with that text.
     */
    private void setTextOrHide(TextView view, String tips) {
        if (TextUtils.isEmpty(tips)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(tips);
        }
    }

    /**
     * Writes dimAmount into the window's current attributes and reapplies them. It runs last in
     * onCreate, after super.onCreate has set up the window.
     */
    private void setDimAmount(float dimValue) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimValue;
        window.setAttributes(params);
    }

    /**
     * Each handler is wrapped in OnPreventMultipleClickListener, and its work runs in
     * OnPreventMultipleClick.
     */
    public final void bindClickListeners(ImageView ivClose, LinearLayout llAccount, TextView tvButton, AlignTextView atvLink, AlignTextView atvFlink) {
        ivClose.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                // The caller decides what closing means; this handler does not dismiss the dialog
                // itself.
                closeClickListener.onClick(view);
            }
        });

        llAccount.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                accountClickListener.onClick(view);
            }
        });

        atvLink.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                // Uses the owner activity set in the constructor as the context for the customer
                // provider.
                CustomerProvider.getInstance().open(getOwnerActivity());
            }
        });

        tvButton.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
            }
        });

        atvFlink.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
            }
        });
    }

    /**
     * Registers this dialog as the label-click listener on every given view, so anchor taps in any
     * of them end in onFinished.
     */
    private void bindLabelClicks(AlignTextView... atvViews) {
        for (AlignTextView atvView : atvViews) {
            atvView.setOnALabelClick(this);
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Hands the string reported for the tapped label, together with the owner activity, to
        // ALabelSupport.handleUrlClick.
        ALabelSupport.handleUrlClick(getOwnerActivity(), result.data());
    }
}
