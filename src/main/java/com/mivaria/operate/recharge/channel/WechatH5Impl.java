package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class WechatH5Impl extends WechatBase {
    public static final String WECHAT_SCHEME = "weixin://";

    public WechatH5Impl() {}

    @Override
    public void doPay(Activity activity, JSONObject params, final AlListener<PayStatus> callback) {
        String prepayUrl = params.optString("url");
        AlLog.v("*********: load wechat h5 url: %s", prepayUrl);
        if (prepayUrl.startsWith(WECHAT_SCHEME)) {
            launchWechat(activity, prepayUrl, callback);
        } else {
            callback.onFinished(toPayStatusResult(
                    new AlResult<Void>(3, false,
                            Res.string("thee_ope_pay_impl_wechat_error_miss_protocol"))));
        }
        // Runs after either branch, so the progress dialog closes after the callback whatever the
        // outcome.
        dismissProgress();
    }
}
