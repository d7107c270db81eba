/*
 * Shows a dialog asking the user to accept a protocol, with title, tips and button text taken from
 * an AcceptProtocolDialogEntity. Links in the title and tips are routed to onFinished, which opens
 * them through ALabelSupport on the owner activity. Only the accept button reports success to the
 * listener; the close icon dismisses without calling it. Each of the two click handlers first
 * stores an element name in the shared static EventAttribute field and then reports the popup
 * click.
 */
package com.mivaria.operate.account.protocol;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaria.operate.account.dialog.LoginConfigModel;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

public class CheckProtocolDialog extends AbsDialog implements AlListener<String> {

    /**
     * Holds the title, tips and button name; read only in setupMessage.
     */
    public final LoginConfigModel.AcceptProtocolDialogEntity protocol;
    /**
     * Receives AlResult.OK only when the accept button is pressed.
     */
    public final AlListener<Void> listener;

    public CheckProtocolDialog(Activity ownerActivity,
                               LoginConfigModel.AcceptProtocolDialogEntity protocol, AlListener<Void> listener) {
        // Layout and width are looked up by resource name through Res; setupContent then applies
        // the width.
        super(ownerActivity, new Builder().layout(Res.layout("thee_ope_account_check_protocol_dialog")).width(Res.dimen("thee_ope_account_accept_dialog_width")));
        setOwnerActivity(ownerActivity);
        this.protocol = protocol;
        this.listener = listener;
    }

    @Override
    public void setupContent() {
        applyWidth();
    }

    @Override
    public void setupMessage() {
        ImageView ivClose = (ImageView) findViewById(Res.id("thee_ope_account_check_protocol_id_iv_close"));
        AlignTextView atvTitle = (AlignTextView) findViewById(Res.id("thee_ope_account_check_protocol_id_atv_title"));
        AlignTextView atvTips = (AlignTextView) findViewById(Res.id("thee_ope_account_check_protocol_id_atv_tips"));
        TextView tvAccept = (TextView) findViewById(Res.id("thee_ope_account_check_protocol_id_tv_accept"));

        ivClose.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // reportLoginPopupClick takes no arguments and is preceded by setting the shared
                // static element name; keep that order in both handlers.
                EventId.EventAttribute.loginPopupElementName = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_close"));
                EventReport.reportLoginPopupClick();
                // Closing dismisses without telling the listener.
                dismiss();
            }
        });

        // 标题
        atvTitle.setContent(protocol.getTitle(), Res.color("thee_ope_color_de000000"), 4.5f, 18);
        // The label calls back into onFinished, where result data carries the clicked link.
        atvTitle.setOnALabelClick(this);

        // 描述文本
        atvTips.setContent(protocol.getTips(), Res.color("thee_ope_color_de000000"), 3f, 12);
        atvTips.setOnALabelClick(this);

        // 同意按钮
        tvAccept.setText(protocol.getButtonName());
        // An empty button name hides the accept button, leaving only the close icon to leave the
        // dialog.
        tvAccept.setVisibility(TextUtils.isEmpty(protocol.getButtonName()) ? View.GONE : View.VISIBLE);
        tvAccept.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.loginPopupElementName = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_agree"));
                EventReport.reportLoginPopupClick();
                // The listener is told OK before dismiss runs.
                listener.onFinished(AlResult.OK);
                dismiss();
            }
        });
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // The clicked link is passed to ALabelSupport with the owner activity set in the
        // constructor.
        ALabelSupport.handleUrlClick(getOwnerActivity(), result.data());
    }

}
