/*
 * Shows the confirmation dialog before an app download or upgrade, taking its title, buttons and
 * tips from the shared download model. The negative button dismisses and reports a cancel or
 * download-later event. The positive button reports its event, then, if a network is available,
 * hands the projection to VendingDownloadController and dismisses; otherwise it shows a toast.
 * setupMessage fills in the tip text and an optional card with a logo that can be folded. Link
 * taps inside either text come back through onFinished, which opens the link in a full-screen web
 * page; every show also reports an exposure event.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.FoldUpArrow;
import com.mivaria.operate.component.HtmlJsFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

class VendingAppDownloadDialog extends ActionDialog implements AlListener<String> {

    /**
     * Link taps in onFinished that come less than 500 ms after the last page opened are ignored.
     */
    public static final long MIN_CLICK_INTERVAL_MS = 500;
    /**
     * When this is empty, setupMessage falls back to the model's download tips.
     */
    public final String text;
    public long lastClickTime = 0;

    public VendingAppDownloadDialog(final Activity activity, final UrlProjection projection, final boolean upgrade) {

        // The title and negative label come from the upgrade or download section, depending on the
        // flag. The positive label is the upgrade second button when upgrading, otherwise a
        // continue string while paused, otherwise the download second button. A model must already
        // be stored.
        super(activity, new AbsDialog.Builder().layout(Res.layout("thee_ope_box_download_dialog_layout"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .cancelable(false)
                .title((upgrade ? VendingAppDownload.getCurrentModel().upgrade : VendingAppDownload.getCurrentModel().download).title)
                .negativeButton((upgrade ? VendingAppDownload.getCurrentModel().upgrade : VendingAppDownload.getCurrentModel().download).firstButtonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // The reported name is read from the status when the button is clicked, so
                        // a paused download reports download-later rather than cancel.
                        EventId.EventAttribute.downloadElementName =
                                Res.getString(projection.status() == UrlProjection.STATUS_PAUSED ? Res.string("thee_ope_event_id_vending_app_download_pop_download_later") : Res.string("thee_ope_event_id_update_click_cancel"));
                        EventReport.reportDownloadPopupClick();
                    }
                }).positiveButton(upgrade ? VendingAppDownload.getCurrentModel().upgrade.secondButtonName : projection.status() == UrlProjection.STATUS_PAUSED ? Res.getString(Res.string("thee_ope_vending_app_download_continue")) : VendingAppDownload.getCurrentModel().download.secondButtonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Upgrade reports the immediate-update name. Otherwise a paused download
                        // reports continue, and any other status reports click-download.
                        if (!upgrade) {
                            EventId.EventAttribute.downloadElementName =
                                    Res.getString(projection.status() == UrlProjection.STATUS_PAUSED ? Res.string("thee_ope_event_id_vending_app_download_pop_download_continue") : Res.string("thee_ope_event_id_vending_app_download_pop_click_download"));
                        } else {
                            EventId.EventAttribute.downloadElementName =
                                    Res.getString(Res.string("thee_ope_event_id_update_click_immediately"));
                        }

                        EventReport.reportDownloadPopupClick();

                        try {
                            // With no network the dialog stays open and only a toast is shown, so
                            // the user can try again.
                            if (!Device.noAvailableNetwork()) {
                                VendingDownloadController.show(activity, projection, null);

                                dialog.dismiss();
                            } else {
                                ActivityExt.toast(Res.string("thee_ope_vending_app_download_network_error_normal"));
                            }
                        } catch (Throwable e) {
                            AlLog.e(e, " exception: %s", e.getMessage());

                            ActivityExt.toast(Res.string("thee_ope_vending_app_download_download_error_parameter"));
                        }
                    }
                }));

        // Uses the tips from the same section the title came from.
        this.text = (upgrade ? getModel().upgrade : getModel().download).tips;
        setOwnerActivity(activity);
    }

    private VendingAppDownloadModel getModel() {
        return VendingAppDownload.getCurrentModel();
    }

    /**
     * The caller supplies the title and buttons through the builder, while the layout, width and
     * non-cancelable setting are always forced here.
     */
    public VendingAppDownloadDialog(Activity activity, AbsDialog.Builder builder, String text) {

        super(activity, builder.layout(Res.layout("thee_ope_box_download_dialog_layout")).width(Res.dimen("thee_dialog_width_medium")).cancelable(false));
        this.text = text;
        setOwnerActivity(activity);
    }

    @Override
    public void setupMessage() {

        final AlignTextView content = (AlignTextView) findViewById(Res.id("thee_ope_box_download_dialog_content"));
        content.setContent(TextUtils.isEmpty(text) ? getModel().download.tips : text, Res.color("thee_ope_color_de000000"), 2.0f, 14);
        // Registering this dialog as the link listener sends taps in the text to onFinished.
        content.setOnALabelClick(this);

        // The card block becomes visible only when AlText.nonEmpty accepts both logo and card.
        if (AlText.nonEmpty(new String[]{getModel().logo, getModel().card})) {

            setViewVisible(Res.id("thee_ope_box_download_dialog_card_ll"), true);

            NetworkImageView net_iv = (NetworkImageView) findViewById(Res.id("thee_ope_box_download_dialog_NetIv"));

            // The logo request carries a referer header, and the same placeholder drawable is used
            // while loading and on error.
            NetworkImageLoader.newInstance(NetworkImageLoader.DoubleCache).
                    url(getModel().logo).
                    extraHeaders("referer", "https://sdk.vendor.example").
                    defaultImageResId(Res.drawable("thee_ope_net_ic_non_default")).
                    errorImageResId(Res.drawable("thee_ope_net_ic_non_default")).into(net_iv);

            final AlignTextView contentItem = findViewById(Res.id("thee_ope_box_download_dialog_card_content"));
            contentItem.setContent(getModel().card, Res.color("thee_ope_color_bind_skip"), 2.0f, 11);
            contentItem.setOnALabelClick(this);

            // The params object is taken from the card text view but applied to the enclosing
            // layout. The checkbox listener changes that same object, switching the height between
            // 34 dp when unchecked and wrap-content when checked.
            if (getModel().foldUp) {

                final LinearLayout cardContentLayout = findViewById(Res.id("thee_ope_box_download_dialog_card_content_ll"));
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentItem.getLayoutParams();
                params.height = Res.dip2px(34);

                cardContentLayout.setLayoutParams(params);


                FoldUpArrow foldUpArrow = findViewById(Res.id("thee_ope_box_download_dialog_fold_check"));
                foldUpArrow.setVisibility(View.VISIBLE);
                foldUpArrow.setCheckChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (!isChecked) {
                            params.height = Res.dip2px(34);
                        } else {
                            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }

                        cardContentLayout.setLayoutParams(params);
                    }
                });
                // Starts unchecked, so the card opens folded.
                foldUpArrow.setCheck(false);

            }

        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Dismisses explicitly so that back closes the dialog even though it is built
        // non-cancelable.
        dismiss();
    }

    @Override
    public void onFinished(AlResult<String> result) {

        long current = System.currentTimeMillis();
        // lastClickTime is updated only after a page has been opened, so ignored taps do not
        // extend the window.
        if (current - lastClickTime < MIN_CLICK_INTERVAL_MS) return;

        final String splitFrag = "&android-custom-title=";
        String title = null;
        if (result.data().contains(splitFrag)) {
            title = result.data().substring(result.data().indexOf(splitFrag)).replace(splitFrag, "");
        }

        HtmlFragment.Creator().clazz(HtmlJsFullScreenFragment.class).navigation(title == null ? 1 : 0).title(title)
                .url(title == null ? result.data() : result.data().replace(splitFrag + title, ""))
                .start(getOwnerActivity(), OperateActivity.class);

        lastClickTime = current;
    }

    @SuppressWarnings("unused")
    public static void ignore(int errorCode, String msg) {
    }

    @Override
    public void show() {
        super.show();
        // Exposure is reported on every show, after the dialog is on screen.
        EventReport.reportDownloadPopupExposure();
    }
}
