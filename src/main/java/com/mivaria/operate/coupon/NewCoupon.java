/*
 * Entry point and subclasses for the new-style coupon popup. show builds a NewCouponDialog on the
 * provider's current activity from the newCoupon model that CouponProvider stored. NewCouponModel
 * adds a two-part title read from config's "title" array. NewCouponDialog extends CouponDialog's
 * message setup with the split title, a gradient on the right half, a list-height cap and a grid
 * of coupon cells.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.widget.GridView;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.adapter.AlAdapter;
import com.mivaria.operate.support.app.AbsDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewCoupon {
    public static void show() {
        NewCouponDialog operate = new NewCouponDialog(OperateProvider.getInstance().getActivity(), CouponProvider.getInstance().getModel().newCoupon);
        operate.show();
    }
    public static class NewCouponModel extends CouponModel.CouponDialogModel {
        public String titleLeft, titleRight;

        @Override
        public void parse(JSONObject data) {
            super.parse(data);
            if (config != null) {
                // When "title" is an array, its first two entries become the left and right parts.
                // Otherwise optJSONArray returns null, both parts stay null, and only the base
                // title from super.parse remains.
                JSONArray title = config.optJSONArray("title");
                if (null == title) return;
                titleLeft = title.optString(0);
                titleRight = title.optString(1);
            }
        }
    }

    public static class NewCouponDialog extends CouponDialog {
        public final NewCouponModel newCouponModel;

        @Override
        public void setupMessage() {
            super.setupMessage();
            setTextById(Res.id("thee_ope_id_tv_coupon_dialog_title_left"), newCouponModel.titleLeft);
            setTextById(Res.id("thee_ope_id_tv_coupon_dialog_title_right"), newCouponModel.titleRight);
            applyGradient(Res.id("thee_ope_id_tv_coupon_dialog_title_right")
                    ,Res.color("thee_ope_coupon_title_new_auto_start")
                    ,Res.color("thee_ope_coupon_title_new_auto_end"));
            // The popup-specific cap replaces CouponExpandedLayout's default finite dialog height.
            CouponExpandedLayout fl = (CouponExpandedLayout) findViewById(Res.id("thee_ope_coupon_new_fl"));
            fl.setMaxHeight(Res.dimen("thee_ope_coupon_new_auto_max_height"));
            GridView gridView = (GridView) findViewById(Res.id("thee_ope_coupon_new_gv_list"));
            // Three or more coupons switch to the compact item layout and three columns. One or
            // two coupons keep the default item layout and the grid's own column setting.
            boolean more = newCouponModel.coupons.size() >2;
            String itemLayout = more?"thee_ope_coupon_new_item_more":"thee_ope_coupon_new_item";
            AlAdapter<CouponModel.CouponDialogModel.CouponItemModel> couponAlAdapter = new AlAdapter<>(gridView, newCouponModel.coupons, CouponViewHolder.class, Res.layout(itemLayout));
            if(more){
                gridView.setNumColumns(3);
            }
            gridView.setAdapter(couponAlAdapter);
            // Reported after setupMessage has stored the button label and the constructor has
            // stored the coupon ids and counts, so the exposure event carries them.
            EventReport.reportCouponExposure();
        }

        /**
         * Private, so instances come only from show. Width and layout are fixed here, and
         * CouponDialog adds the translucent theme to this builder.
         */
        private NewCouponDialog(Activity context, NewCouponModel model) {
            super(context,
                    new AbsDialog.Builder()
                            .width(Res.dimen("thee_operate_vip_new_dialog_width"))
                            .layout(Res.layout("thee_ope_coupon_new_dialog_auto")), model);
            this.newCouponModel = model;
        }
    }
}
