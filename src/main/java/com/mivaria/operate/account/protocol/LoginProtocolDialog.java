/*
 * Shows the server-provided login agreement with up to two buttons whose labels are HTML and whose
 * actions are the func strings parsed by LoginProtocolModel. Each button stores an element name
 * and runs handleAction. handleAction reports the click, then either dismisses with a failure
 * result, or for "ok" saves a log and reports OK if the network is available, or keeps the dialog
 * open with a toast when it is not. Links in the texts open through ALabelSupport, and each show
 * call reports an exposure event.
 */
package com.mivaria.operate.account.protocol;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.MaxHeightScrollView;

class LoginProtocolDialog extends ActionDialog implements AlListener<String> {

    public final LoginProtocolModel.AgreementUpdateEntity agreement;

    public LoginProtocolDialog(Activity ownerActivity, LoginProtocolModel.AgreementUpdateEntity agreement,
                               AlListener<Void> listener) {
        // An empty button text is passed to the builder as null rather than as an empty HTML
        // label.
        super(ownerActivity, new AbsDialog.Builder().layout(Res.layout("thee_ope_account_login_protocol_dialog"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .negativeButton(TextUtils.isEmpty(agreement.cancelButtonText) ? null : Html.fromHtml(
                        agreement.cancelButtonText
                ), (dialog, which) -> {
                    EventId.EventAttribute.policyElementName = Res.getString(Res.string("thee_ope_event_id_policy_click_cancel"));
                    // The cancel button runs whatever cancelFunc the server sent, so the action is
                    // chosen by the func value, not by which button was pressed.
                    handleAction(dialog, agreement.cancelFunc, listener);
                }).positiveButton(TextUtils.isEmpty(agreement.okButtonText) ? null : Html.fromHtml(
                        agreement.okButtonText
                ), (dialog, which) -> {
                    EventId.EventAttribute.policyElementName = Res.getString(Res.string("thee_ope_event_id_policy_click_agree"));
                    // Same path as the cancel button, but with okFunc and the agree element name.
                    handleAction(dialog, agreement.okFunc, listener);
                })
        );
        setOwnerActivity(ownerActivity);
        this.agreement = agreement;
    }

    @Override
    public void setupMessage() {
        MaxHeightScrollView msvContent = (MaxHeightScrollView) findViewById(Res.id("thee_ope_login_protocol_id_msv_read"));
        // The read section is capped at 70 dp converted to pixels; at a density of 2.0 this is 140
        // px.
        msvContent.setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, Res.resource().getDisplayMetrics()));
        AlignTextView atvTitle = (AlignTextView) findViewById(Res.id("thee_ope_login_protocol_id_atv_title"));
        AlignTextView atvContent = (AlignTextView) findViewById(Res.id("thee_ope_login_protocol_id_atv_content"));
        AlignTextView atvReadTxt = (AlignTextView) findViewById(Res.id("thee_ope_login_protocol_id_atv_read"));
        atvTitle.setContent(agreement.title, Res.color("thee_ope_color_333333"), 4.5f, 16);
        atvContent.setContent(agreement.content, Res.color("thee_ope_color_333333"), 4, 14);
        atvReadTxt.setContent(agreement.readText, Res.color("thee_ope_color_666666"), 4, 14);
        // All three labels share this dialog as their link handler.
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        atvReadTxt.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleUrlClick(getOwnerActivity(), result.data());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On every focus change, gained or lost, the placeholder is hidden and shown again 500 ms
        // later.
        final View v = findViewById(Res.id("thee_ope_login_protocol_id_placeholder"));
        v.setVisibility(View.GONE);
        v.postDelayed(() -> v.setVisibility(View.VISIBLE), 500);
    }

    @Override
    public void show() {
        super.show();
        // Exposure is reported after super.show, once per show call.
        EventReport.reportEvent("policy_popup_exposure");
    }

    public static void handleAction(DialogInterface d, String func, AlListener<Void> listener) {
        // Every click is reported first, whatever the func value.
        EventReport.reportPolicyPopupClick();
        // An unknown func matches no case, so the dialog stays open and the listener is not
        // called.
        switch (func) {
            case "cancel":
                d.dismiss();
                // Code 1 marks disagreement and code 5 a quit; both carry success false.
                listener.onFinished(new AlResult<Void>(
                        1, false, Res.string("thee_ope_account_login_disagreement")
                ));
                break;
            case "kill_process":
                d.dismiss();
                listener.onFinished(new AlResult<Void>(
                        5, false, Res.string("thee_ope_quit_game")
                ));
                break;
            case "ok":
                // Accepting needs network; without it only a toast is shown and the dialog stays
                // open, so the user can press again.
                if (AlChecker.isNetworkValid()) {
                    d.dismiss();
                    // Logs type "2" with an empty id and version, which saveLog leaves out, before
                    // the listener hears OK.
                    ProtocolLogHandle.saveLog("", "2", "");
                    listener.onFinished(AlResult.OK);
                } else {
                    ActivityExt.toast(Res.string("thee_ope_account_login_error"));
                }
                break;
        }
    }
}
