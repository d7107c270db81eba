/*
 * Shows a coupon popup from a CouponDialogModel, fills its labels and buttons, and sends button
 * clicks to handleAction using the func strings in the model. The constructor writes coupon ids
 * and claimed totals into the shared EventId.EventAttribute fields, so later reports carry them.
 * It also registers the dialog as an OperateProvider observer, and dismiss unregisters it. Any
 * login-status notification from the provider closes the dialog. applyGradient paints a vertical
 * colour ramp over a label's text.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CouponDialog extends AbsDialog implements Observer{
    public final CouponModel.CouponDialogModel model;

    /**
     * Null entries are skipped. For two coupons with ids 7 and 9, claimed 1 and 3 times, couponIds
     * becomes "[7, 9]" (ArrayList.toString) and couponNum becomes 4.
     */
    public CouponDialog(Activity context, Builder builder, CouponModel.CouponDialogModel model) {
        super(context, builder.theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")));
        this.model = model;
        List<String> ids = new ArrayList<>();
        int couponNum = 0;
        for(int i = 0; i< this.model.coupons.size(); i++){
            CouponModel.CouponDialogModel.CouponItemModel item = this.model.coupons.get(i);
            if(item != null){
                ids.add(String.valueOf(item.id));
                couponNum = couponNum + item.numClaimed;
            }
        }
        EventId.EventAttribute.couponIds = ids.toString();
        EventId.EventAttribute.couponNum = couponNum;

        setOwnerActivity(context);
        // This pairs with removeObserver in dismiss, so the dialog keeps receiving provider
        // updates from construction until dismiss runs.
        OperateProvider.getInstance().addObserver(this);
    }

    @Override
    public void setupContent() {
        applyWidth();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // update can call dismiss again after a login change, and that call repeats this removal.
        OperateProvider.getInstance().removeObserver(this);
    }

    @Override
    public void setupMessage() {
        setTextById(Res.id("thee_ope_id_btn_coupon_new_get_desc"), model.tipsName);
        setTextById(Res.id("thee_ope_id_btn_coupon_get"), model.buttonName);
        // The get-button handler writes the same value again just before reportCouponClick. The
        // click report therefore uses this dialog's label even if the shared field changed in
        // between.
        EventId.EventAttribute.couponButtonType = model.buttonName;
        setViewVisible(Res.id("thee_ope_id_iv_coupon_close"), model.hasCloseButton);
        setClickListener(Res.id("thee_ope_id_btn_coupon_get"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failing dismiss is logged and swallowed, so the action and the click report
                // still run.
                try {
                    dismiss();
                }catch (Throwable e){ AlLog.e(e, "this is a coupon created exception: %s", e.getMessage());}
                handleAction(model.buttonFunc);
                EventId.EventAttribute.couponButtonType = model.buttonName;
                EventReport.reportCouponClick();
            }
        });
        setClickListener(Res.id("thee_ope_id_iv_coupon_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The tips text is clickable too. Like the get button, it closes the dialog before running
        // its action, here tipsFunc.
        setClickListener(Res.id("thee_ope_id_btn_coupon_new_get_desc"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                handleAction(model.tipsFunc);
            }
        });
    }

    @Override
    public void update(Observable o, Object data) {
        // Only LoginStatus payloads close the dialog; other provider notifications are ignored.
        if (data instanceof UserProvider.LoginStatus) {
            dismiss();
        }
    }

    /**
     * Unknown actions, including the empty string, do nothing. A null action also does
     * nothing.
     */
    public void handleAction(String action){
        if (action == null) {
            return;
        }
        switch (action) {
            // The referrer and pop-origin event attributes are set first, so events raised while
            // the vending app's coupon centre opens carry them.
            case "jump-to-post-coupon":
                EventId.EventAttribute.downloadReferrer = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_coupon_dialog"));
                EventId.EventAttribute.couponPopSdkInner = Res.getString(Res.string("thee_ope_event_id_coupon_pop_sdk_out"));
                new VendingAppAction().setTraceFromResource(Res.string("thee_ope_vending_app_from_coupon_pop")).setCouponCenter().startVendingApp(getOwnerActivity());
                break;
            case "close_get":
                ActivityExt.toast(Res.string("thee_ope_account_coupon_dialog_get_success"));
                break;
            // Both actions close any open user centre and open a new one. "close_to_coupon"
            // targets couponPage, and "close_to_mycoupon" targets myCouponPage.
            case "close_to_coupon":
            case "close_to_mycoupon":
                UserCenterNewHandler.dismissUserCenter(getOwnerActivity());
                new UserCenterDialog(getOwnerActivity(),
                        "close_to_coupon".equals(action)?
                                OperateProvider.getInstance().getConfigModel().userCenterPages.couponPage:
                                OperateProvider.getInstance().getConfigModel().userCenterPages.myCouponPage) {
                    // The floating button follows this user centre: it is shown after show and
                    // hidden after cancel, both tagged USER_CENTER.
                    @Override
                    public void cancel() {
                        super.cancel();
                        OperateProvider.getInstance().getFabController().hideFrom(FabController.ShowSource.USER_CENTER);
                    }

                    @Override
                    public void show() {
                        super.show();
                        OperateProvider.getInstance().getFabController().show(FabController.ShowSource.USER_CENTER);
                    }
                }.show();
                break;
        }
    }

    public void applyGradient( int labelId, int startColor,int endColor) {
        TextView labelView = ((TextView) findViewById(labelId));
        if (null == labelView) {
            return;
        }
        // The gradient runs from y=0 to y=textSize in pixels. With 48px text, the start colour
        // sits at the top and the end colour at 48px; CLAMP holds the end colour below that.
        final float textSize = labelView.getPaint().getTextSize();
        LinearGradient shader = new LinearGradient(0, 0, 0, textSize, Res.getColor(startColor),Res.getColor(endColor), Shader.TileMode.CLAMP);
        labelView.getPaint().setShader(shader);
        labelView.invalidate();
    }
}
