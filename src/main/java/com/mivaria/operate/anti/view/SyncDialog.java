/*
 * Dialog built from a SyncEntity. onCreate fills the account row, title and tip, two channel logos
 * with names, a commit button, manual-input and help links, and the legal text. The commit button
 * shows a progress dialog and calls AuthModel.submitChannel; on success it passes this dialog to
 * commitListener and reports an event, and on failure it shows a toast. The account row and the
 * manual-input link also hand this dialog to their listeners, leaving any dismissal to the caller.
 * Anchor taps in the text views go to onFinished.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.anti.AuthModel;
import com.mivaria.operate.anti.entity.SyncEntity;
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
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

public class SyncDialog extends DelayedCloseDialog implements AlListener<String> {

    public final SyncEntity syncEntity;

    public final AlListener<Dialog> commitListener;
    public final AlListener<Dialog> accountListener;
    public final AlListener<Dialog> manualInputListener;

    /**
     * Each listener receives this dialog as the result data, with AlResult.OK. Each must be
     * non-null before its view is tapped.
     */
    public SyncDialog(Activity activity, SyncEntity syncEntity, AlListener<Dialog> commitListener, AlListener<Dialog> accountListener, AlListener<Dialog> manualInputListener) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_sync_dialog"))
                .width(Res.dimen(TheeOperate.getOptions().isPortrait() ? "thee_ope_aga_guest_auth_w_port" : "thee_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);

        this.syncEntity = syncEntity;
        this.commitListener = commitListener;
        this.accountListener = accountListener;
        this.manualInputListener = manualInputListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each setup step finds its own views and shares no state with the others, so their order
        // does not affect the result.
        setCanceledOnTouchOutside(false);

        setupAccount();
        setupTitleAndTip();
        setupChannels();
        setupCommitButton();
        setupManualInput();
        setupLink();
        setupDestroyText();
    }

    public final void setupDestroyText() {
        AlignTextView atvDestroy = findViewById(Res.id("thee_ope_anti_sync_id_atv_destroy"));
        atvDestroy.setContent(syncEntity.getLawContent().getContent(), Res.color("thee_ope_color_bbbbbb"), 2f, 11);
        // Anchor taps in the legal text are routed to onFinished.
        atvDestroy.setOnALabelClick(this);
    }


    public final void setupCommitButton() {
        TextView tvCommit = findViewById(Res.id("thee_ope_anti_sync_id_tv_commit"));
        tvCommit.setText(syncEntity.getButton().getName());
        tvCommit.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                final Dialog pd = ProgressDialog.show(getOwnerActivity(), Res.string("thee_ope_progress"));
                pd.show();
                // The progress dialog is dismissed first in both branches. On success,
                // commitListener gets this dialog before the event is reported under the sync
                // event id string. On failure, only result.message() is toasted, and nothing here
                // closes this dialog.
                AuthModel.submitChannel(result -> {
                    pd.dismiss();
                    if (result.success()) {
                        commitListener.onFinished(new AlResult<>(AlResult.OK, SyncDialog.this));
                        EventReport.reportRealnameSuccess(Res.getString(Res.string("thee_ope_event_id_real_name_sync")));
                    } else {
                        ActivityExt.toast(result.message());
                    }
                });
            }
        });
    }

    public final void setupTitleAndTip() {
        AlignTextView atvTitle = findViewById(Res.id("thee_ope_anti_sync_id_atv_title"));
        atvTitle.setContent(syncEntity.getTitle(), Res.color("thee_ope_color_333333"), 3f, 15);
        // The title and tip both register this dialog for label clicks.
        atvTitle.setOnALabelClick(this);

        AlignTextView atvTip = findViewById(Res.id("thee_ope_anti_sync_id_atv_tip"));
        atvTip.setContent(syncEntity.getTip(), Res.color("thee_ope_color_999999"), 3f, 12);
        atvTip.setOnALabelClick(this);
    }

    public final void setupChannels() {
        NetworkImageView niv1 = findViewById(Res.id("thee_ope_anti_sync_id_niv_channel_internal"));
        // Both logos load through a double-cache loader with an extra referer header. The same
        // placeholder drawable is used while loading and on error.
        NetworkImageLoader.newInstance(NetworkImageLoader.DoubleCache)
                .url(syncEntity.getProductLogo())
                .extraHeaders("referer", "https://referer.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(niv1);
        TextView tv1 = findViewById(Res.id("thee_ope_anti_sync_id_tv_channel_internal"));
        tv1.setText(syncEntity.getProductName());

        // The external pair uses the third-party name and logo, while the internal pair above uses
        // the product name and logo.
        TextView tv2 = findViewById(Res.id("thee_ope_anti_sync_id_tv_channel_external"));
        tv2.setText(syncEntity.getThirdPartyName());
        NetworkImageView niv2 = findViewById(Res.id("thee_ope_anti_sync_id_niv_channel_external"));
        NetworkImageLoader.newInstance(NetworkImageLoader.DoubleCache)
                .url(syncEntity.getThirdPartyLogo())
                .extraHeaders("referer", "https://referer.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(niv2);
    }

    public final void setupManualInput() {
        AlignTextView atvInput = findViewById(Res.id("thee_ope_anti_sync_id_atv_manual_input"));
        // This view gets both a whole-view click, which hands this dialog to manualInputListener,
        // and label clicks, which go to onFinished.
        atvInput.setContent(syncEntity.getBtnLink().getName(), Res.color("thee_ope_color_primary"), 2f, 13);
        atvInput.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                manualInputListener.onFinished(new AlResult<>(AlResult.OK, SyncDialog.this));
            }
        });
        atvInput.setOnALabelClick(this);
    }

    public final void setupAccount() {
        View llAccount = findViewById(Res.id("thee_ope_anti_sync_id_ll_account"));
        // A tap on the account row passes this dialog to accountListener and does not dismiss it.
        llAccount.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                accountListener.onFinished(new AlResult<>(AlResult.OK, SyncDialog.this));
            }
        });

        TextView tvAccount = findViewById(Res.id("thee_ope_anti_sync_id_tv_account"));
        tvAccount.setText(syncEntity.getSwitchAccount().getName());
    }

    public final void setupLink() {
        AlignTextView atvLink = findViewById(Res.id("thee_ope_anti_sync_id_atv_link"));
        atvLink.setContent(syncEntity.getLink().getName(), Res.color("thee_ope_color_primary"), 2f, 13);
        // A tap on the link view opens the customer provider for the owner activity. Anchors
        // inside its text still go to onFinished.
        atvLink.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                CustomerProvider.getInstance().open(getOwnerActivity());
            }
        });
        atvLink.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleUrlClick(getOwnerActivity(), result.data());
    }

}
