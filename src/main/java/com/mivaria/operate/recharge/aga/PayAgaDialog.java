/*
 * Shows a dialog whose texts, buttons and detail link come from a JSON payload parsed into
 * PayAgaModel. The constructor sets up the buttons and registers the dialog as an observer of
 * OperateProvider, and the dismiss listener unregisters it, so any provider notification closes an
 * open dialog. setupMessage fills the title, tips and detail row. Label clicks inside the text
 * views come back through onFinished, and the detail row routes through openDetail.
 */
package com.mivaria.operate.recharge.aga;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class PayAgaDialog extends ActionDialog implements AlListener<String>, Observer {
    public final PayAgaModel model;

    public PayAgaDialog(Activity activity, JSONObject agaData) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_aga_dialog"))
                .width(Res.dimen("thee_dialog_width_normal"))
        );
        this.model = new PayAgaModel(agaData);
        // Each button only dismisses the dialog. When its model flag is not 1, its label is an
        // empty string instead of the parsed HTML text.
        builder.negativeButton(model.closeVisible ? Html.fromHtml(model.closeText) : "", PayAgaDialog::dismissOnClick)
                .positiveButton(model.verifyVisible ? Html.fromHtml(model.verifyText) : "", (d, w) -> d.dismiss());
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
        OperateProvider.getInstance().addObserver(this);
        // Keeps the registration balanced with the addObserver call above, whichever way the
        // dialog is dismissed.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                OperateProvider.getInstance().removeObserver(PayAgaDialog.this);
            }
        });
    }

    private static void dismissOnClick(DialogInterface d, int w) {
        d.dismiss();
    }

    @Override
    public void setupMessage() {
        Spanned msgBtnClose = Html.fromHtml(model.closeText);
        Spanned msgBtnVerify = Html.fromHtml(model.verifyText);
        String message = model.message;
        String tips = model.tips;
        // The extra bottom padding depends on both button texts being empty, not on the visibility
        // flags. A hidden button that still has text does not trigger it.
        if (TextUtils.isEmpty(msgBtnClose) && TextUtils.isEmpty(msgBtnVerify)) {
            findViewById(Res.id("thee_ope_aga_id_fll_parent"))
                    .setPadding(0, 0, 0, Res.dip2px(20));
        }

        AlignTextView atvTitle = findViewById(Res.id("thee_ope_aga_id_atv_title"));
        atvTitle.setContent(message, Res.color("thee_ope_color_666666"),
                4f, 15);
        AlignTextView atvContent = findViewById(Res.id("thee_ope_aga_id_atv_content"));
        atvContent.setContent(tips, Res.color("thee_ope_color_888888"), 3f, 12);
        LinearLayout llContent = findViewById(Res.id("thee_ope_aga_id_ll_atv_content"));
        // Empty tips hide the tips block. The padding and background set next are applied anyway
        // and only show when tips are present.
        if (TextUtils.isEmpty(tips)) llContent.setVisibility(View.GONE);
        llContent.setPadding(Res.dip2px(14), Res.dip2px(4), Res.dip2px(14), Res.dip2px(14));
        llContent.setBackgroundResource(Res.drawable("thee_ope_shape_r4_gray"));
        // Both text views report clicked labels to this dialog, which gets the label's data string
        // in onFinished.
        atvTitle.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);
        TextView tvDetail = findViewById(Res.id("thee_ope_aga_id_tv_detail"));
        // The detail row is shown only when the flag is set and there is somewhere to go. For
        // example, showDetail true with tid 0 and an empty detailUrl leaves the row as the layout
        // defines it.
        if (model.showDetail && (model.tid > 0 || !TextUtils.isEmpty(model.detailUrl))) {
            tvDetail.setText(Res.getString(Res.string("thee_ope_pay_aga_label_details")));
            View detailLayout = findViewById(Res.id("thee_ope_aga_id_ll_detail"));
            detailLayout.setVisibility(View.VISIBLE);
            detailLayout.setOnClickListener(v -> openDetail(getOwnerActivity(), model.detailUrl, model.tid));
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleUrlClick(getOwnerActivity(), result.data());
    }

    @Override
    public void update(Observable o, Object arg) {
        dismiss();
    }

    /**
     * Picks one of three routes. If the vending app's route action is supported and tid is
     * positive, it opens the post-detail page there. Otherwise, with no URL it shows a toast, and
     * with a URL it opens it in a full-screen HTML fragment. For example, tid 0 with a non-empty
     * URL opens the web page even if the app is present.
     */
    public final void openDetail(Activity activity, String detailUrl, int tid) {
        if (AlChecker.isActionSupported("com.brinonix.vending.action.ROUTE", "com.brinonix.vending") && tid > 0) {
            // Stores the same source string as the static download referrer before starting the
            // app.
            EventId.EventAttribute.downloadReferrer = Res.getString(Res.string("thee_ope_vending_app_from_recharge_anti"));
            new VendingAppAction()
                    .setTraceFromResource(Res.string("thee_ope_vending_app_from_recharge_anti"))
                    .setPostDetail(tid)
                    .startVendingApp(activity);
        } else if (TextUtils.isEmpty(detailUrl)) {
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
        } else {
            HtmlFragment.Creator()
                    .clazz(HtmlFullScreenFragment.class)
                    .url(detailUrl)
                    .navigation(1)
                    .start(activity, OperateActivity.class);
        }
    }
}
