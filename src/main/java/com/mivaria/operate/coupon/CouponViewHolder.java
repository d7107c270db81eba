/*
 * Binds one coupon item into a grid cell. It shows the minimum-recharge text as HTML, the expiry,
 * the amount, a universal-coupon badge and a claimed-count badge. The amount and currency sizes
 * shrink as the amount gets longer. Cells use larger sizes when the popup has more than two
 * coupons, which is also when NewCouponDialog switches to the three-column item layout.
 */
package com.mivaria.operate.coupon;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.adapter.AlViewHolder;

class CouponViewHolder extends AlViewHolder<CouponModel.CouponDialogModel.CouponItemModel> {
    public TextView quotaView;
    public TextView numView;
    public TextView nameView;
    public TextView descView;
    public TextView yuanView;
    public TextView icon;
    public ImageView itemImage;
    public RelativeLayout iconBg;
    /**
     * Read when the holder is constructed, so CouponProvider must already hold a successful model
     * with newCoupon set. The value is the popup's total coupon count.
     */
    public final int totalCount = CouponProvider.getInstance().getModel().newCoupon.coupons.size();

    public CouponViewHolder() {}

    @Override
    public void setupView(View view) {
        iconBg = (RelativeLayout) view.findViewById(Res.id("thee_ope_new_coupon_icon_bg"));
        icon = (TextView) view.findViewById(Res.id("thee_ope_new_coupon_icon"));
        yuanView = (TextView) view.findViewById(Res.id("thee_ope_id_tv_coupon_yuan"));
        quotaView = (TextView) view.findViewById(Res.id("thee_ope_id_tv_coupon_quota"));
        nameView = (TextView) view.findViewById(Res.id("thee_ope_id_tv_coupon_name"));
        descView = (TextView) view.findViewById(Res.id("thee_ope_id_tv_coupon_desc"));
        itemImage = (ImageView) view.findViewById(Res.id("thee_ope_coupon_new_item_iv"));
        numView = (TextView) view.findViewById(Res.id("thee_ope_coupon_new_item_tv"));
    }

    @Override
    public void bind(int position, CouponModel.CouponDialogModel.CouponItemModel model) {
        nameView.setText(Html.fromHtml(model.minRechargeTxt));
        if(null != descView){
            descView.setText(model.expireTime);
        }
        String quota = String.valueOf(model.quota);
        quotaView.setText(quota);
        // Sizes are in sp. With more than two coupons, 123456 gives 16/10 and 12345 gives 18/11;
        // with two or fewer, 14/8 and 16/8. A four-digit amount such as 1234 gives 22 or 18 with a
        // currency size of 12, and three digits or fewer keep the layout's sizes.
        if(quota.length() > 5){
            quotaView.setTextSize(totalCount > 2 ? 16 : 14);
            yuanView.setTextSize(totalCount > 2 ? 10 : 8);
        }else if(quota.length() > 4){
            quotaView.setTextSize(totalCount > 2 ? 18 : 16);
            yuanView.setTextSize(totalCount > 2 ? 11 : 8);
        }else if(quota.length() > 3){
            quotaView.setTextSize(totalCount > 2 ? 22 : 18);
            yuanView.setTextSize(12);
        }
        // Only type 3 shows the universal badge.
        if(model.type == 3){
            iconBg.setVisibility(View.VISIBLE);
            icon.setText(Res.string("thee_ope_coupon_new_icon_universal_text"));
        }else{
            iconBg.setVisibility(View.GONE);
        }
        // The badge appears only when the coupon was claimed more than once. For 3 claims, the
        // count is formatted into the thee_ope_coupon_new_icon_num string.
        if(model.numClaimed > 1){
            itemImage.setVisibility(View.VISIBLE);
            numView.setVisibility(View.VISIBLE);
            numView.setText(Res.getString(Res.string("thee_ope_coupon_new_icon_num"),model.numClaimed));
        }else{
            itemImage.setVisibility(View.GONE);
            numView.setVisibility(View.GONE);
        }
    }
}
