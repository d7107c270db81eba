/*
 * Picks the upgrade dialog for a model, shows it on the provider's current activity, and sets the
 * static event-report attributes that describe it. An in-app package upgrade gets UpgradeDialog. A
 * vending-app upgrade gets MixedDialog when the vending app is not installed and VendingAppDialog
 * when it is. Any other case gets a one-button confirm dialog. Both vending dialogs show the notes
 * and the package size, and their positive button opens the vending app. For compulsory upgrades
 * they hide the "next time" button and need two back presses within two seconds to exit the app.
 */
package com.mivaria.operate.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId.EventAttribute;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import java.util.Locale;

class UpgradeController {

    /**
     * The single button only dismisses the dialog. Dismissing still reaches the listener that
     * show() attaches.
     */
    public static Dialog createConfirmDialog(Activity activity) {
        return new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(Res.string("thee_ope_upd_check_error_unknown"))
                .positiveButton(Res.string("thee_action_confirm")
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }));
    }

    public static void show(final UpgradeModel model, DialogInterface.OnDismissListener onDismissListener) {
        AlLog.v("[Upgrade] %s, %s, %s, %s",
                model.getApkUrl(), model.isVendingAppUpgrade(), model.isVendingAppButtonVisible(), model.getUrl());

        Activity activity = OperateProvider.getInstance().getActivity();

        // Set on every path, before any dialog is built. The fallback branch leaves
        // gameUpdateItemType holding whatever value it had before.
        EventAttribute.minetabReferrer = model.isCompel() ? Res
                .getString(Res.string("thee_ope_event_id_update_type_compel"))
                : Res.getString(Res.string("thee_ope_event_id_update_type_not_compel"));

        Dialog dialog;
        if (model.isApkUpgrade()) {
            dialog = new UpgradeDialog(activity, model);
            EventAttribute.gameUpdateItemType = Res
                    .getString(Res.string("thee_ope_event_id_update_item_type_inner"));
        } else if (model.isVendingAppMixed()) {
            dialog = new MixedDialog(activity, model);
            EventAttribute.gameUpdateItemType = Res
                    .getString(Res.string("thee_ope_event_id_update_item_type_inner"));
        } else if (model.isVendingAppOnly()) {
            dialog = new VendingAppDialog(activity, model);
            EventAttribute.gameUpdateItemType = Res
                    .getString(Res.string("thee_ope_event_id_update_item_type_vending_app"));
        } else {
            dialog = createConfirmDialog(activity);
        }

        // The listener is attached whichever dialog was chosen, so the caller hears about the
        // close in every case.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
        EventReport.reportGameUpdateExposure();

    }

    public static class VendingAppDialog extends AbsDialog {

        /**
         * Window in milliseconds for the second back press of a compulsory upgrade.
         */
        public static final long BACK_PRESS_INTERVAL = 2000;

        /**
         * Starts at 0, so the first back press always shows the hint and records its own time.
         */
        public long lastBackPressTime = 0L;
        public UpgradeModel model;
        
        public VendingAppDialog(Activity activity, UpgradeModel model) {
            super(activity, new Builder().layout(Res
                    .layout("thee_ope_upgrade_dialog_redirect"))
                    .width(Res.dimen("thee_dialog_width_medium"))
                    .cancelable(!model.isCompel()));

            this.model = model;
            setOwnerActivity(activity);
        }

        @Override
        public void setupContent() {
            // Repeats the cancelable rule from the builder: a compulsory upgrade cannot be
            // cancelled, and a touch outside never cancels.
            setCancelable(!model.isCompel());
            setCanceledOnTouchOutside(false);

            String title = Res.getString(Res.string("thee_ope_upd_title"), model.getVersionName());
            setTitle(title);

            // The positive stub is always inflated. The negative button and the divider appear
            // only for optional upgrades. When the positive button is alone, it gets the
            // single-button background instead.
            inflateStub(Res.id("thee_id_stub_positive_container"));
            if (!model.isCompel()) {
                inflateStub(Res.id("thee_id_stub_negative_container"));
                inflateStub(Res.id("thee_id_stub_vertical_divider"));

                final TextView negative =
                        (TextView) findViewById(Res.id("thee_id_tv_negative"));
                negative.setText(Res.string("thee_ope_upd_action_next_time"));
                negative.setOnClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View view) {
                        // The button text is stored as the element name before the click report is
                        // sent, both here and in the positive handlers.
                        EventAttribute.gameUpdateElementName = negative.getText().toString();
                        EventReport.reportGameUpdateClick();

                        dismiss();
                    }
                });
            } else {
                View positive = findViewById(Res.id("thee_id_tv_positive"));
                positive.setBackgroundResource(Res.drawable("thee_ope_support_dialog_btn_single_bg"));
            }

            bindPositiveButton();
        }

        @Override
        public void setupMessage() {

            bindMessage();
            // Example: 15728640 bytes / 1048576 gives "15.0M". The default locale is used, so the
            // decimal separator may be a comma.
            String size = String.format(Locale.getDefault(), "%.1fM",
                    model.getApkSizeByte() / ApiUpgrade.BYTES_PER_MB);
            int color = Res.getColor(Res.color("thee_ope_color_ff4f5b"));
            TextView stateView = (TextView) findViewById(Res.id("thee_ope_upd_tv_state"));
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(AlText.spanFormat(Res.string("thee_ope_upd_fmt_apk_size"),
                    new Pair<>(size, new CharacterStyle[]{
                            new ForegroundColorSpan(color)
                    })));
        }

        public void bindMessage() {
            TextView message = (TextView) findViewById(Res.id("thee_ope_upd_tv_message"));
            // HTML collapses raw line breaks, so the CRLF pairs in the notes are turned into <br/>
            // before parsing.
            message.setText(Html.fromHtml(model.getUpgradeMsg()
                    .replaceAll("\r\n", "<br/>")));
        }

        public void bindPositiveButton() {
            final TextView positive = (TextView) findViewById(Res.id("thee_id_tv_positive"));
            positive.setText(Res.string("thee_ope_upd_check_external_update"));
            positive.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View view) {
                    EventAttribute.gameUpdateElementName = positive.getText().toString();
                    EventReport.reportGameUpdateClick();

                    EventAttribute.downloadReferrer = Res
                            .getString(Res.string("thee_ope_event_id_vending_app_download_pop_update_dialog"));
                    new VendingAppAction()
                            .setGameDetail()
                            .setTraceFromResource(Res.string("thee_ope_upd_check_external_update_trace"))
                            .startVendingApp(getOwnerActivity());
                }
            });
        }

        @Override
        public void onBackPressed() {
            // Example: a press at 10000 ms shows the hint and records the time. A second press at
            // 11500 ms is under 2000 ms apart, so the dialog closes and the app exits. A second
            // press at 13000 ms shows the hint again and resets the timer.
            if (model.isCompel()) {
                long time = System.currentTimeMillis();
                if (time - lastBackPressTime < BACK_PRESS_INTERVAL) {
                    dismiss();
                    ApiMain.exitApp(OperateProvider.getInstance().getActivity());
                } else {
                    ActivityExt.toast(Res.string("thee_ope_upd_force_hint"));
                    lastBackPressTime = time;
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    public static class MixedDialog extends VendingAppDialog {

        public MixedDialog(Activity activity, UpgradeModel model) {
            super(activity, model);
        }

        @Override
        public void bindPositiveButton() {
            // Chosen when the vending app is not installed. Its positive button sets the same
            // text, records and reports the click, and calls startVendingApp just as the parent's
            // does.
            final TextView positive = (TextView) findViewById(Res.id("thee_id_tv_positive"));
            positive.setText(Res.string("thee_ope_upd_check_external_update"));
            positive.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View view) {
                    EventAttribute.gameUpdateElementName = positive.getText().toString();
                    EventReport.reportGameUpdateClick();

                    EventAttribute.downloadReferrer = Res
                            .getString(Res.string("thee_ope_event_id_vending_app_download_pop_update_dialog"));
                    new VendingAppAction()
                            .setGameDetail()
                            .setTraceFromResource(Res.string("thee_ope_upd_check_external_update_trace"))
                            .startVendingApp(getOwnerActivity());
                }
            });
        }
    }
}
