/*
 * Handles free orders: any order response is accepted, and doPay reports success (code 0) at once
 * without contacting a payment provider.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class ZeroPayImpl extends AbsPayImpl {

    public ZeroPayImpl() {}

    @Override
    public boolean checkResponse(JSONObject params) {
        return true;
    }

    @Override
    public void doPay(Activity activity, JSONObject params, AlListener<PayStatus> callback) {
        callback.onFinished(toPayStatusResult(
                new AlResult<Void>(0, true, Res.string("thee_ope_pay_status_success_details"))
        ));
    }
}
