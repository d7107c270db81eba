/*
 * Handles zero-amount orders: any backend response is accepted and code 0 success is reported at
 * once, without opening an app or running an inquiry.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * 0元支付的实现.
 *
 */
public class ZeroPayImpl extends AbsPayImpl {

  public ZeroPayImpl() {}

  @Override
  public boolean checkResponse(JSONObject result) {
    return true;
  }

  @Override
  public void doPay(Activity activity, JSONObject result, AlListener<PayStatus> listener) {
    // Code 0 makes PlatformPay record payStatus 0 and arm no resume hook.
    AlResult<Void> res = new AlResult<>(0, true, Res.string("thee_ope_pay_status_success_details"));
    listener.onFinished(toPayStatusResult(res));
  }
}
