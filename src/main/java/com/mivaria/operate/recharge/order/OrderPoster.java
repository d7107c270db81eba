package com.mivaria.operate.recharge.order;

import android.app.Activity;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONObject;

/**
 * Places an order with the SDK's backend. The listener gets the reply's "result" object, e.g.
 * {"order_id":"SO1","url":"weixin://..."} or {"order_id":"SO1","params":"..."} for Alipay.
 */
public class OrderPoster {

  /** Built at each call from ApiProvider.BASE_URL, so a base set after loading still applies. */
  public static final String ORDER_CREATE = "order-create";

  /** The order exists but no pay app is to be called (see AbsPayImpl.pay). */
  public static final int CODE_SKIP_PAY = -3088;

  public OrderPoster() {}

  /**
   * Codes 0 and -3088 are successes; any other code, and any network failure, reaches the listener
   * as a failure with the reply's code and message.
   */
  public void placeOrder(Activity activity, final OrderModel order, Map<String, String> extraParams,
                         final AlListener<JSONObject> listener) {
    AlLog.v("place order from %s: %s", activity, order);
    // The body gets the device params first, then the order's params, then the caller's extras.
    Request.post()
        .api(ApiProvider.BASE_URL + ORDER_CREATE)
        .header("MTOKEN", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
        .body(OperateProvider.getInstance().getDeviceParams())
        .body(order.buildParams())
        .body(extraParams)
        .execute(JSONModel.class, new AlListener<JSONModel>() {
          @Override
          public void onFinished(AlResult<JSONModel> result) {
            // Both the transport's success and an accepted code are required; -3088 places the
            // order without calling a pay app.
            if (result.success() && (result.code() == 0 || result.code() == CODE_SKIP_PAY)) {
              JSONObject data = result.data().json();
              // This is set before the listener runs, so isCouponMatched() sees it there. A
              // missing key gives "", which counts as 0.
              order.placedCouponMoney = data.optString("coupon_money");
              listener.onFinished(new AlResult<>(result, data));
            } else {
              // On failure the data is dropped and placedCouponMoney keeps its previous value.
              listener.onFinished(new AlResult<JSONObject>(result.code(), false, result.message()));
            }
          }
        });
  }
}
