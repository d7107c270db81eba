/*
 * Singleton that fetches popup coupons for the current login token and shows the new-coupon dialog
 * when a fetch succeeds. loaded and lastToken record the last finished request, and requestCoupon
 * reads them to skip repeats. On success the parsed model is stored and NewCoupon.show reads it
 * back through getModel. On failure an empty CouponModel is stored, whose newCoupon is null.
 */
package com.mivaria.operate.coupon;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;

import java.util.Objects;

public class CouponProvider {

    public static final CouponProvider INSTANCE = new CouponProvider();
    public String lastToken;
    public boolean loaded = false;

    public CouponModel model;
    public static final String couponUrl = ApiProvider.BASE_URL + "coupon-popup";

    public CouponModel getModel(){
        return model;
    }

    // Once loaded, requests again only when a different non-empty token is present.
    public void requestCoupon(){
        final String token = OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
        // Example: after a request with token "a" has finished, calling again with "a" or an empty
        // token returns early, while "b" posts again. Until the first response arrives, loaded is
        // false, so every call sends a request.
        if (loaded && (TextUtils.isEmpty(token) || Objects.equals(lastToken, token))) {
            return;
        }
        ChainedMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
        Request.post().api(couponUrl).header("mtoken",token).body(params).execute(CouponModel.class, new AlListener<CouponModel>() {
            @Override
            public void onFinished(AlResult<CouponModel> result) {
                // Both fields are set on every completion, success or failure. A failed token is
                // therefore not retried until the token changes.
                loaded = true;
                lastToken = token;
                if (result.success()) {
                    model = result.data();
                    NewCoupon.show();
                } else {
                    model = new CouponModel();
                }
            }
        });
    }

    public static CouponProvider getInstance() {
        return INSTANCE;
    }
}
