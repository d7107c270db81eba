package com.mivaria.operate.recharge.order;

import android.text.TextUtils;

import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recharge: the game's order, the choices the cashier page made for it (channel, coupon,
 * memo) and the pay id the backend gave once the order was placed.
 */
public class OrderModel {

  public static final String ORDER_CANCEL = "order-cancel";

  public final TheeOrder order;

  /* filled by parseDetails() from the cashier page */
  public String channelId = "";
  public String money = "";
  public String mark = "";
  public String couponId = "";
  public String couponMoney = "";
  public String memo = "";

  /** Coupon money the backend applied when the order was placed; read by isCouponMatched(). */
  public String placedCouponMoney = "";

  /** Memo and coupon, put here by syncMemoCoupon() so that they are posted with the order. */
  public final Map<String, String> memoCoupon = new HashMap<>();

  public String payId = "";

  public OrderModel(TheeOrder order) {
    this.order = order;
  }

  /**
   * Reads the page's pay request, e.g. {"channel":"54","money":"6","mark":"m1","coupon_id":"",
   * "coupon_money":"0","memo":""}. Bad JSON leaves the previous values.
   */
  public void parseDetails(String json) {
    try {
      JSONObject details = new JSONObject(json);
      channelId = details.optString("channel");
      money = details.optString("money");
      mark = details.optString("mark");
      couponId = details.optString("coupon_id");
      couponMoney = details.optString("coupon_money");
      memo = details.optString("memo");
    } catch (JSONException | NullPointerException e) {
      AlLog.e(e, "bad pay details: %s", json);
    }
  }

  /**
   * @return 0 when the page's details can be paid, else the id of the message to show.
   */
  public int validate() {
    if (TextUtils.isEmpty(channelId)) {
      return Res.string("thee_ope_pay_status_failed_details_no_channel");
    }
    // The money must parse; the coupon money may be empty but must parse when present.
    if (decimal(money) == null || (!TextUtils.isEmpty(couponMoney) && decimal(couponMoney) == null)) {
      return Res.string("thee_ope_pay_status_failed_details_e_data");
    }
    return 0;
  }

  /**
   * The page must echo the game's order unchanged: same mark and same money.
   */
  public boolean isOrderMatched() {
    BigDecimal echoed = decimal(money);
    // compareTo ignores scale, so "6.00" from the page matches 6; equals would not.
    return TextUtils.equals(mark, order.mark())
        && echoed != null && echoed.compareTo(new BigDecimal(String.valueOf(order.money()))) == 0;
  }

  /**
   * The coupon money the backend applied must equal the one the page showed (none counts as 0).
   */
  public boolean isCouponMatched() {
    // Empty counts as 0, but an unreadable amount gives null, which makes the coupon a mismatch.
    BigDecimal shown = TextUtils.isEmpty(couponMoney) ? BigDecimal.ZERO : decimal(couponMoney);
    BigDecimal applied = TextUtils.isEmpty(placedCouponMoney) ? BigDecimal.ZERO : decimal(placedCouponMoney);
    return shown != null && applied != null && shown.compareTo(applied) == 0;
  }

  /**
   * Nothing is left to pay once the coupon covers the order's money.
   */
  public boolean isFree() {
    // Here an unreadable coupon counts as no coupon. For example, with money 6, a coupon of 6 or
    // 10 makes the order free.
    BigDecimal coupon = TextUtils.isEmpty(couponMoney) ? null : decimal(couponMoney);
    BigDecimal payable = new BigDecimal(String.valueOf(order.money()));
    if (coupon != null) payable = payable.subtract(coupon);
    return payable.signum() <= 0;
  }

  public void syncMemoCoupon() {
    // This copies the current values; a later parseDetails() does not change the map.
    memoCoupon.put("memo", memo);
    memoCoupon.put("coupon_id", couponId);
  }

  /**
   * The body of the order post (the device params are added by OrderPoster).
   */
  public Map<String, String> buildParams() {
    Map<String, String> params = new HashMap<>();
    // The money is sent without trailing zeros: 6.0 gives "6" and 6.50 gives "6.5". toPlainString
    // keeps 60 as "60" instead of "6E+1".
    Request.putIfNotEmpty(params, "money", new BigDecimal(String.valueOf(order.money())).stripTrailingZeros().toPlainString());
    Request.putIfNotEmpty(params, "mark", order.mark());
    Request.putIfNotEmpty(params, "commodity", order.commodity());
    Request.putIfNotEmpty(params, "passthrough", order.passthrough());
    Request.putIfNotEmpty(params, "server_id", order.serverId());
    Request.putIfNotEmpty(params, "server_name", order.serverName());
    Request.putIfNotEmpty(params, "role_id", order.roleId());
    Request.putIfNotEmpty(params, "role_name", order.roleName());
    Request.putIfNotEmpty(params, "role_level", order.roleLevel());
    Request.putIfNotEmpty(params, "channel", channelId);
    // memo and coupon_id are sent even when empty, but only once syncMemoCoupon() has run. Later
    // edits need another sync.
    params.putAll(memoCoupon);
    return params;
  }

  /**
   * Tells the backend to drop the placed order; nothing was placed while there is no pay id.
   */
  public void cancelPay() {
    if (TextUtils.isEmpty(payId)) {
      return;
    }
    Request.post()
        .api(ApiProvider.BASE_URL + ORDER_CANCEL)
        .header("MTOKEN", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
        .body(OperateProvider.getInstance().getDeviceParams())
        .body("order_id", payId)
        .commit();
  }

  public String getChannelId() {
    return channelId;
  }

  public String getPayId() {
    return payId;
  }

  public void setPayId(String payId) {
    this.payId = payId;
  }

  /**
   * Returns null for null or unparseable text and never throws.
   */
  public static BigDecimal decimal(String value) {
    try {
      return new BigDecimal(value);
    } catch (NumberFormatException | NullPointerException e) {
      return null;
    }
  }

  @Override
  public String toString() {
    return "OrderModel{" + "order=" + order + ", channelId='" + channelId + '\'' + ", money='" + money + '\''
        + ", mark='" + mark + '\'' + ", couponId='" + couponId + '\'' + ", couponMoney='" + couponMoney + '\''
        + ", memo='" + memo + '\'' + ", payId='" + payId + '\'' + '}';
  }
}
