/*
 * Defines the shared payment flow that each channel subclass plugs into. A factory picks the
 * implementation by channel id, or a zero-amount one for free orders. pay validates the order,
 * posts it to the server, hands the server's parameters to the subclass's doPay and sends every
 * outcome through finish. finish writes the code and message into the PayStatus held by
 * ApiRecharge, passes the caller a fresh PayStatus and closes the progress dialog that pay opened.
 * Subclasses adjust the flow through validateOrder, validateParams, getExtraParams and
 * checkResponse.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.recharge.order.OrderPoster;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbsPayImpl {
    public ProgressDialog progressDialog;
    /**
     * Maps channel ids to implementation classes. create instantiates the looked-up class through
     * Reflect.
     */
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> CHANNEL_CLASSES = new ChainedMap<String, Class<? extends AbsPayImpl>>()
            .chain("54", WechatH5Impl.class)
            .chain(AliPayImpl.CHANNEL_ID, AliPayImpl.class)
            ;

    public static AbsPayImpl create(String channelId) {
        // A free order always gets ZeroPayImpl, whatever channel id is passed.
        if (ApiRecharge.getInstance().getOrder().isFree()) {
            return new ZeroPayImpl();
        }
        return Reflect.newInstance(CHANNEL_CLASSES.get(channelId));
    }

    /**
     * Channels that web pages pay through (PlatformPay); a zero amount is free.
     */
    public static final ChainedMap<String, Class<? extends AbsPayImpl>> PLATFORM_CLASSES = new ChainedMap<String, Class<? extends AbsPayImpl>>()
            .chain("54", com.mivaria.operate.extension.platform.WechatH5Impl.class)
            ;

    public static AbsPayImpl createImpl(String channel, double money) {
        // The comparison is exact, so only an amount of exactly 0.0 takes the zero-pay path.
        if (money == 0) {
            return new com.mivaria.operate.extension.platform.ZeroPayImpl();
        }
        return Reflect.newInstance(PLATFORM_CLASSES.get(channel));
    }

    public AlResult<Void> validateOrder(OrderModel order) {
        return AlResult.OK;
    }

    public AlResult<Void> validateParams(String channelId) {
        return AlResult.OK;
    }

    public Map<String, String> getExtraParams() {
        return new HashMap<>();
    }

    /**
     * Runs the whole payment. Validation failures only show a toast and never call the callback.
     * An order mismatch reports code 5 with sub-code 11 without posting anything.
     */
    public final void pay(Activity context, OrderModel order, AlListener<PayStatus> callback) {
        AlResult<Void> validated = validatePayment(order);
        if (!validated.success()) {
            ActivityExt.toast(validated.message());
            return;
        }
        if(!order.isOrderMatched()){
            // Writes into the shared status. setCode must come before setTipResWithSubCode because
            // setCode resets subCode to the code.
            PayStatus paySts = getPayStatus().setCode(5)
                    .setDetailsRes(Res.string("thee_ope_pay_status_failed_mark_abnormal_details"))
                    .setTipResWithSubCode(Res.string("thee_ope_pay_status_failed_mark_abnormal_tips"),
                            PayStatus.ABNORMAL_SUB_CODE);

            callback.onFinished(new AlResult<PayStatus>(paySts.code,false,
                    Res.getString(Res.string("thee_ope_pay_status_failed_mark_abnormal_details")),paySts));
            return;
        }
        // 调用付款，显示进度条
        showProgress(context);
        // 提交备注与优惠券
        order.syncMemoCoupon();
        postOrder(context, order, new AlListener<JSONObject>() {
            @Override
            public void onFinished(AlResult<JSONObject> result) {
                if (result.success()) {
                    JSONObject params = result.data();
                    // The pay id is stored on the order before any result is reported, so
                    // getInquiryUrl can build its fallback from it.
                    order.setPayId(params.optString("order_id"));
                    // -3088：不调起支付，直接返回结果
                    if (result.code() == -3088) {
                        notifyResult(AbsPayImpl.this, result, callback);
                    } else {
                        doPay(context, params, new AlListener<PayStatus>() {
                            @Override
                            public void onFinished(AlResult<PayStatus> result) {
                                notifyResult(AbsPayImpl.this, result, callback);
                            }
                        });
                    }
                } else {
                    notifyResult(AbsPayImpl.this, result, callback);
                }
            }
        });
    }

    /**
     * Checks in a fixed order and returns the first failure: the network (code 184), then the
     * subclass's order check, then its channel check.
     */
    public final AlResult<Void> validatePayment(OrderModel order) {
        if (!AlChecker.isNetworkValid()) {
            return new AlResult<Void>(184, false, Res.string("thee_network_error_no_connection"));
        }
        AlResult<Void> validate = validateOrder(order);
        if (!validate.success()) return validate;
        validate = validateParams(order.getChannelId());
        if (!validate.success()) return validate;
        return AlResult.OK;
    }

    /**
     * Turns every unusable placement into code 3. A failed request keeps the server message. A
     * coupon mismatch, or a response that fails checkResponse, gets a local message. Code -3088
     * skips checkResponse, since pay then reports directly without calling doPay.
     */
    public void postOrder(Activity activity, final OrderModel order, final AlListener<JSONObject> callback) {
        new OrderPoster().placeOrder(activity, order, getExtraParams(), new AlListener<JSONObject>() {
            @Override
            public void onFinished(AlResult<JSONObject> result) {
                if (result.success()) {
                    if (order.isCouponMatched()) {
                        JSONObject response = result.data();
                        if(checkResponse(response)||result.code() == -3088){
                            callback.onFinished(result);
                        }
                        else{
                            callback.onFinished(new AlResult<JSONObject>(3,false,
                                    Res.string("thee_ope_pay_status_failed_details_e_data")));
                        }
                    } else {
                        callback.onFinished(new AlResult<JSONObject>(3,false,
                                Res.string("thee_ope_pay_status_failed_coupon_money_abnormal")));
                    }
                } else {
                    callback.onFinished(new AlResult<JSONObject>(3,false,result.message()));
                }
            }
        });
    }

    public static void notifyResult(AbsPayImpl impl, AlResult<?> r, AlListener<PayStatus> callback) {
        impl.finish(r, callback);
    }

    public abstract void doPay(final Activity context, JSONObject params, final AlListener<PayStatus> callback);

    /**
     * Default check used by postOrder: order_id and url both go through JSONLint's notEmpty rule.
     * Channels with different payloads override it.
     */
    public boolean checkResponse(JSONObject params) {
        return new JSONLint()
                .notEmpty("order_id")
                .notEmpty("url")
                .on(params);
    }

    /**
     * Reuses the existing dialog if there is one and shows it again only when it is hidden.
     */
    public final void showProgress(Activity context) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, Res.string("thee_ope_loading"));
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Clears the reference so the next showProgress builds a new dialog. Any exception from
     * dismiss is swallowed.
     */
    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignored) {
                // ignored
            }
        }
    }

    /**
     * The shared status gets the code and message, while the callback receives a separate
     * PayStatus built from the same result. The progress dialog closes only after the callback
     * returns.
     */
    public final void finish(final AlResult<?> result, final AlListener<PayStatus> callback) {
        getPayStatus().setCode(result.code()).setDetails(result.message());
        callback.onFinished(toPayStatusResult(result));
        dismissProgress();
    }

    public final PayStatus getPayStatus() {
        return getApi().getStatus();
    }

    public final OrderModel getOrderModel() {
        return getApi().getOrder();
    }

    public final ApiRecharge getApi() {
        return ApiRecharge.getInstance();
    }

    /**
     * For example, a result with code 3 and message m becomes an AlResult carrying a new PayStatus
     * with code 3, subCode 3 and details m.
     */
    public final AlResult<PayStatus> toPayStatusResult(AlResult<?> result) {
        return new AlResult<>(result, new PayStatus(result.code()).setDetails(result.message()));
    }
}
