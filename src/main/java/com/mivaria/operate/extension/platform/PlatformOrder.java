package com.mivaria.operate.extension.platform;

import android.text.TextUtils;

import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order that a web page (e.g. the user centre) asks to pay, from its JSON args, e.g.
 * {"order_id":"P1","channel":"54","money":"6"}. It has no game order to match nor coupon to check,
 * and is posted with all of the page's fields.
 */
public class PlatformOrder extends OrderModel {

  public JSONObject args;

  public PlatformOrder(String args) {
    // There is no game order behind a page order, so nothing is passed up.
    super(null);
    try {
      this.args = new JSONObject(args);
    } catch (JSONException | NullPointerException e) {
      AlLog.e(e, "bad platform order: %s", args);
      this.args = null;
    }
    if (this.args != null) {
      // optString gives "" for missing keys, so once args is parsed channelId and money are never
      // null.
      channelId = this.args.optString("channel");
      money = this.args.optString("money");
    }
  }

  /**
   * @return 0 when the order can be paid, else the id of the message to show.
   */
  public int checkValid() {
    if (args == null || TextUtils.isEmpty(getOrderId())) {
      return Res.string("thee_ope_pay_status_failed_details_e_data");
    }
    if (TextUtils.isEmpty(channelId)) {
      return Res.string("thee_ope_pay_status_failed_details_no_channel");
    }
    BigDecimal amount = decimal(money);
    // Zero passes and makes the order free. Only a null or negative amount is rejected.
    if (amount == null || amount.signum() < 0) {
      return Res.string("thee_ope_pay_status_failed_details_e_data");
    }
    return 0;
  }

  public String getOrderId() {
    return args == null ? "" : args.optString("order_id");
  }

  public String getChannel() {
    return channelId;
  }

  public double getMoney() {
    BigDecimal amount = decimal(money);
    return amount == null ? 0 : amount.doubleValue();
  }

  @Override
  public boolean isOrderMatched() {
    return true;
  }

  @Override
  public boolean isFree() {
    // When decimal gives null, getMoney also returns 0, so that order counts as free too.
    return getMoney() == 0;
  }

  @Override
  public Map<String, String> buildParams() {
    Map<String, String> params = new HashMap<>();
    Iterator<String> keys = args.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Every field is sent as text; a nested object becomes its JSON string.
      params.put(key, args.optString(key));
    }
    return params;
  }

  @Override
  public String toString() {
    return "PlatformOrder{" + "args=" + args + ", payId='" + payId + '\'' + '}';
  }
}
