/*
 * Shows a real-name verification form in which the user enters a name and an ID number and submits
 * them, with optional close, switch-account, skip and customer-service links. The constructor only
 * stores the caller's listeners. onCreate looks up the views, fills them from the entity through
 * bindViews, and wires the enable rule, click handlers and label taps. Submitting shows a progress
 * dialog while AuthModel.commitRealname runs. Success is reported to dialogListener and an event
 * is sent, while a failure message replaces the error tip. Label taps inside any AlignTextView
 * come back through onFinished as URLs.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.anti.AuthModel;
import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.anti.entity.SwitchAccountButtonEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.DefaultTextWatcher;

public class AuthDialog extends DelayedCloseDialog implements AlListener<String> {
    public final AuthDialogEntity entity;
    /**
     * Told when submission succeeds, with this dialog as data.
     */
    public final AlListener<Dialog> dialogListener;
    public final View.OnClickListener closeClickListener;
    /**
     * Told when the skip link is tapped, with this dialog as data.
     */
    public final AlListener<Dialog> finishListener;
    public final View.OnClickListener accountClickListener;

    /**
     * One watcher is shared by both fields, so any edit re-checks both. The button's enabled state
     * is only recomputed after a change, never initially.
     */
    public final void watchFieldsForEnable(final EditText nameEdit, final EditText idcardEdit, final TextView submitView) {
        DefaultTextWatcher watcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                boolean enable = !TextUtils.isEmpty(nameEdit.getText()) && !TextUtils.isEmpty(idcardEdit.getText());
                submitView.setEnabled(enable);
            }
        };
        nameEdit.addTextChangedListener(watcher);
        idcardEdit.addTextChangedListener(watcher);
    }

    public AuthDialog(Activity activity, AuthDialogEntity entity,
                      AlListener<Dialog> dialogListener,
                      View.OnClickListener closeClickListener,
                      View.OnClickListener accountClickListener,
                      AlListener<Dialog> finishListener) {
        // Dialog width depends on the orientation option from TheeOperate. No buttons are given to
        // the builder, since the form supplies its own submit view.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_auth_dialog"))
                .width(Res.dimen(TheeOperate.getOptions().isPortrait() ? "thee_ope_aga_guest_auth_w_port" : "thee_ope_aga_guest_auth_w_land"))
        );
        setOwnerActivity(activity);
        this.entity = entity;
        this.dialogListener = dialogListener;
        this.closeClickListener = closeClickListener;
        this.accountClickListener = accountClickListener;
        this.finishListener = finishListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done here after the base onCreate rather than in the constructor.
        setCanceledOnTouchOutside(false);
        //获取控件
        ImageView close = findViewById(Res.id("thee_ope_anti_auth_id_iv_close"));
        LinearLayout account = findViewById(Res.id("thee_ope_anti_auth_id_ll_account"));
        TextView nameAccount = findViewById(Res.id("thee_ope_anti_auth_id_tv_account"));
        AlignTextView atvTitle = findViewById(Res.id("thee_ope_anti_auth_id_atv_title"));
        ImageView warnTipImageView = findViewById(Res.id("thee_ope_anti_auth_id_iv_warn_tip"));
        AlignTextView warnTipTextView = findViewById(Res.id("thee_ope_anti_auth_id_atv_warn_tip"));
        TextView name = findViewById(Res.id("thee_ope_anti_auth_id_tv_name"));
        TextView identify = findViewById(Res.id("thee_ope_anti_auth_id_tv_identify"));
        AlignTextView atvTip = findViewById(Res.id("thee_ope_anti_auth_id_atv_tip"));
        EditText nameEdit = findViewById(Res.id("thee_ope_anti_auth_id_edt_name"));
        EditText identifyEdit = findViewById(Res.id("thee_ope_anti_auth_id_edt_identify"));
        TextView anti_commit = findViewById(Res.id("thee_ope_anti_auth_id_tv_commit"));
        AlignTextView jump = findViewById(Res.id("thee_ope_anti_auth_id_atv_sync"));
        AlignTextView atvLink = findViewById(Res.id("thee_ope_anti_auth_id_atv_link"));
        AlignTextView atvDestroy = findViewById(Res.id("thee_ope_anti_auth_id_atv_destroy"));
        //绑定控件数据
        bindViews(close, account, nameAccount, atvTitle, warnTipImageView, warnTipTextView, name, identify, nameEdit, identifyEdit, atvTip, anti_commit, jump, atvLink, atvDestroy);
        //绑定监听器
        watchFieldsForEnable(nameEdit, identifyEdit, anti_commit);
        // The link and skip views also receive label handlers below, so they respond both to
        // whole-view clicks and to label taps.
        setClickListeners(close, account, warnTipImageView, warnTipTextView, nameEdit, identifyEdit, anti_commit, atvLink, jump);

        setLabelClickListeners(atvTitle, warnTipTextView, atvTip, atvLink, jump, atvDestroy);

        //背景遮罩
        setDimAmount(entity.getTransparency());
    }

    /**
     * Label taps deliver the tapped URL as data, and it is opened relative to the owner activity.
     */
    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleUrlClick(getOwnerActivity(), result.data());
    }

    /**
     * 绑定控件数据
     */
    public final void bindViews(ImageView close, LinearLayout account, TextView nameAccount, AlignTextView atvTitle,
                           ImageView warnTipImageView, AlignTextView warnTipTextView, TextView name, TextView identify, EditText nameEdit, EditText identifyEdit,
                           AlignTextView atvTip, TextView anti_commit, AlignTextView jump, AlignTextView atvLink, AlignTextView atvDestroy) {

        //设置关闭按钮是否展示
        close.setVisibility(TextUtils.isEmpty(entity.getCloseButton().getFunc()) ? View.GONE : View.VISIBLE);

        //设置切换账号功能
        SwitchAccountButtonEntity switchAccount = entity.getSwitchAccount();
        // INVISIBLE rather than GONE keeps the account area's space in the layout when switching
        // is hidden.
        account.setVisibility(switchAccount.isVisible() ? View.VISIBLE : View.INVISIBLE);
        nameAccount.setText(switchAccount.getName());

        //标题
        atvTitle.setContent(entity.getTitle(), Res.color("thee_ope_color_333333"), 3, 15);

        //设置报错
        warnTipTextView.setContent(entity.getErrTips(), Res.color("thee_ope_color_ff5b45"), 2, 12);
        // Only an errTipsIcon value of 1 shows the warning icon.
        warnTipImageView.setVisibility(entity.getErrTipsIcon() == 1 ? View.VISIBLE : View.GONE);
        View errTipLayout = findViewById(Res.id("thee_ope_anti_auth_id_ll_warn_tip"));
        // Reads the visibility that setContent left on the tip text, so the row hides only when
        // both icon and text are hidden.
        errTipLayout.setVisibility((warnTipImageView.getVisibility() == View.VISIBLE || warnTipTextView.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        //label
        setTextOrHide(name, entity.getLabelName());
        setTextOrHide(identify, entity.getLabelIdcard());
        //输入部分
        nameEdit.setVisibility(name.getVisibility());
        // Each input copies its label's visibility, so a hidden label also hides its input field.
        identifyEdit.setVisibility(identify.getVisibility());
        nameEdit.setHint(entity.getNamePlaceholder());
        identifyEdit.setHint(entity.getIdcardPlaceholder());
        atvTip.setContent(entity.getTips(), Res.color("thee_ope_color_bbbbbb"), 2, 13);
        //设置跳过 和 携带链接内容部分
        jump.setContent(entity.getBtnLink().getName(), Res.color("thee_ope_color_primary"), 2, 13);
        atvLink.setContent(entity.getLink().getName(), Res.color("thee_ope_color_primary"), 2, 13);
        LinearLayout llLink = findViewById(Res.id("thee_ope_anti_auth_id_ll_link"));
        // Same rule as the error row: the link row is shown if either the skip link or the service
        // link is visible.
        llLink.setVisibility((jump.getVisibility() == View.VISIBLE || atvLink.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        //提交按钮
        setTextOrHide(anti_commit, entity.getButton().getName());
        //隐私条款
        atvDestroy.setContent(entity.getLawContent().getContent(), Res.color("thee_ope_color_bbbbbb"), 2, 11);
    }

    /**
     * Null and empty text both hide the view with GONE. Otherwise it is shown and set.
     */
    public final void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    public final void setClickListeners(ImageView close,
                                   LinearLayout account,
                                   final ImageView warnTipImageView,
                                   final AlignTextView warnTipTextView,
                                   final EditText nameEdit,
                                   final EditText identifyEdit,
                                   final TextView anti_commit,
                                   final AlignTextView atvLink,
                                   final AlignTextView jump) {

        // Each handler is wrapped in OnPreventMultipleClickListener and forwards to the
        // caller-supplied listener or action.
        close.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                closeClickListener.onClick(v);
            }
        });
        account.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                accountClickListener.onClick(v);
            }
        });

        // The service link opens the customer provider on the owner activity, not on this dialog.
        atvLink.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                CustomerProvider.getInstance().open(AuthDialog.this.getOwnerActivity());
            }
        });

        // Submission reads the fields at click time and may update the error row views passed in
        // here.
        anti_commit.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                submit(warnTipImageView, warnTipTextView, nameEdit, identifyEdit);
            }
        });
        // Skipping reports OK to finishListener without submitting anything.
        jump.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {

                finishListener.onFinished(new AlResult<>(AlResult.OK, AuthDialog.this));
            }
        });
    }

    /**
     * Every text view that may contain labels routes their taps to onFinished.
     */
    public final void setLabelClickListeners(AlignTextView atvTitle, AlignTextView warnTipTextView, AlignTextView atvTip, AlignTextView atvLink, AlignTextView jump, AlignTextView atvDestroy) {
        atvTitle.setOnALabelClick(this);
        warnTipTextView.setOnALabelClick(this);
        atvTip.setOnALabelClick(this);
        atvLink.setOnALabelClick(this);
        jump.setOnALabelClick(this);
        atvDestroy.setOnALabelClick(this);

    }

    /**
     * Field text is sent without trimming. The error row is updated only when the failure carries
     * a message.
     */
    public final void submit(final ImageView warnTipImageView, final AlignTextView warnTipTextView, final EditText nameEdit, final EditText identifyEdit) {
        final Dialog progressDialog = ProgressDialog.show(getOwnerActivity(), Res.string("thee_ope_progress"));
        progressDialog.show();
        // The progress dialog is dismissed first in every outcome, before success or failure
        // handling.
        AuthModel.commitRealname(nameEdit.getText().toString(), identifyEdit.getText().toString(), result -> {
            progressDialog.dismiss();
            if (result.success()) {
                ActivityExt.toast(result.message());
                dialogListener.onFinished(new AlResult<>(AlResult.OK, AuthDialog.this));
                // The event label depends on whether a skip link name was configured.
                EventReport.reportRealnameSuccess(Res.getString(!TextUtils.isEmpty(entity.getBtnLink().getName()) ? Res.string("thee_ope_event_id_real_name_other_input") : Res.string("thee_ope_event_id_real_name_input")));
            } else if (!TextUtils.isEmpty(result.message())) {
                warnTipTextView.setContentAndRedraw(result.message(), Res.color("thee_ope_color_ff5b45"), 2, 12);
                View errTipLayout = findViewById(Res.id("thee_ope_anti_auth_id_ll_warn_tip"));
                // The row's visibility is recomputed because the redraw may have changed the tip
                // text's visibility.
                errTipLayout.setVisibility((warnTipImageView.getVisibility() == View.VISIBLE || warnTipTextView.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Writing the attributes back with setAttributes is what applies the new dim level.
     */
    private void setDimAmount(float dimAmount) {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount = dimAmount;
        dialogWindow.setAttributes(lp);
    }
}
