/*
 * Shows an agreement-upgrade notice on the provider's current activity with fixed agree and
 * disagree buttons. Disagreeing dismisses and reports failure code 5. Agreeing needs network,
 * enables pre-init, reports OK and then logs type "1" with the entity's id and version. Links in
 * the title and content open through ALabelSupport, and an exposure event is reported during
 * message setup.
 */
package com.mivaria.operate.account.protocol;

import android.view.View;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.MaxHeightScrollView;

class ProtocolUpgradeDialog extends ActionDialog implements AlListener<String> {

    public final ProtocolUpgradeModel.ProtocolUpgradeEntity entity;

    public ProtocolUpgradeDialog(ProtocolUpgradeModel.ProtocolUpgradeEntity entity, AlListener<Void> listener) {
        // The owner activity comes from OperateProvider when the dialog is constructed, not from
        // the caller.
        super(OperateProvider.getInstance().getActivity(), new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_protocol_upgrade_dialog"))
                .width(Res.dimen("thee_dialog_width_304"))
                .negativeButton(Res.string("thee_ope_account_auth_agreement_negative"), (dialog, which) -> {
                    dialog.dismiss();
                    EventReport.reportPolicyUpdateClick(Res.getString(Res.string("thee_ope_event_id_policy_click_cancel")));
                    // Code 5 with success false, the same code LoginProtocolDialog uses for
                    // kill_process.
                    listener.onFinished(new AlResult<Void>(
                            5, false, Res.string("thee_ope_account_login_disagreement")
                    ));
                }).positiveButton(Res.string("thee_ope_account_auth_agreement_positive"), (dialog, which) -> {
                    if (AlChecker.isNetworkValid()) {
                        // Pre-init is enabled before the listener runs, and the log is saved after
                        // it.
                        OperateProvider.getInstance().setPreInitEnabled(true);
                        dialog.dismiss();
                        EventReport.reportPolicyUpdateClick(Res.getString(Res.string("thee_ope_event_id_policy_click_agree")));
                        listener.onFinished(AlResult.OK);
                        ProtocolLogHandle.saveLog(entity.getId(), "1", entity.getVersion());
                    } else {
                        // Without network the dialog stays open and only a toast is shown.
                        ActivityExt.toast(Res.string("thee_ope_account_login_error"));
                    }
                })
        );
        this.entity = entity;
    }

    @Override
    public void setupMessage() {
        MaxHeightScrollView msvContent = (MaxHeightScrollView) findViewById(Res.id("thee_ope_protocol_upgrade_id_msv_read"));
        AlignTextView atvTitle = (AlignTextView) findViewById(Res.id("thee_ope_protocol_upgrade_id_atv_title"));
        AlignTextView atvContent = (AlignTextView) findViewById(Res.id("thee_ope_protocol_upgrade_id_atv_content"));
        // The read section is hidden here, while the login dialog shows it with a height cap.
        msvContent.setVisibility(View.GONE);
        atvTitle.setContent(entity.getTitle(), Res.color("thee_ope_color_333333"), 4.5f, 16);
        atvContent.setContent(entity.getContent(), Res.color("thee_ope_color_333333"), 4, 14);
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        // Exposure is reported here during message setup, not in show as LoginProtocolDialog does.
        EventReport.reportEvent("policy_update_popup_exposure");
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Links open on the provider's activity as it is at click time, looked up again on each
        // click.
        ALabelSupport.handleUrlClick(OperateProvider.getInstance().getActivity(), result.data());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final View v = findViewById(Res.id("thee_ope_protocol_upgrade_id_placeholder"));
        // Same placeholder toggle as LoginProtocolDialog: hidden on every focus change and shown
        // again 500 ms later through makeVisible.
        v.setVisibility(View.GONE);
        v.postDelayed(() -> makeVisible(v), 500);
    }

    private static void makeVisible(View v) {
        v.setVisibility(View.VISIBLE);
    }
}
