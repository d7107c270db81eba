/*
 * Starts a payment requested by a web page and reports its progress back through a Listener.
 * startPay parses the order, picks a channel implementation and forwards the channel's first
 * result through onPayResult. When that result is code 2 (still processing), an activity lifecycle
 * callback is registered, and each time the paying activity resumes, queryOrder checks the order
 * and reports through onPayStatus until code 0 arrives. The fields inquiring, payStatus, order and
 * listener are shared by these callbacks and reset by each startPay, and release removes the
 * lifecycle callback.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONStringer;

public class PlatformPay {
  /**
   * True while an OrderInquiry is in flight; queryOrder checks it so that repeated resumes start
   * at most one inquiry at a time.
   */
  public boolean inquiring;
  /**
   * Last known status code: -1 right after startPay, then a non-processing channel code or the
   * latest inquiry code; 0 stops any further inquiry on resume.
   */
  public int payStatus;
  public PlatformOrder order;
  public Listener listener;

  /**
   * Non-null only while the resume hook from registerLifecycle is installed on the application.
   */
  public ActivityLifecycle lifecycleCallbacks;

  /**
   * 根据支付信息发起支付.
   *
   * @param activity 页面上下文
   * @param args     支付信息
   * @param listener 支付结果回调
   */
  public void startPay(final Activity activity, String args, Listener listener) {
    AlLog.v("[FAB] receive js pay request: %s", args);
    this.order = new PlatformOrder(args);
    this.inquiring = false;
    this.payStatus = -1;
    // Drops any resume hook and listener left from an earlier payment, so their callbacks can't
    // report against this new order.
    unregisterLifecycle(activity);
    this.listener = null;

    AlLog.v("[FAB] create order from js args: %s", this.order);

    // 检查order的有效性
    int msgId = this.order.checkValid();
    // checkValid returns 0 for a usable order, or else a string resource id that is toasted; in
    // that case the listener is never kept and nothing is reported to it.
    if (msgId == 0) {
      this.listener = listener;

      // 即使检查有效，但可能没有相应的支付渠道类型
      final AbsPayImpl impl = AbsPayImpl.createImpl(this.order.getChannel(), this.order.getMoney());
      final String orderId = this.order.getOrderId();
      if (impl != null) {
        impl.pay(activity, this.order, new AlListener<PayStatus>() {
          @Override
          public void onFinished(AlResult<PayStatus> result) {
            final int code = result.code();
            // Each channel result is forwarded first. Code 2 means the outcome is still open
            // (WechatH5Impl reports it right after launching WeChat), so payStatus stays -1 and a
            // query on resume is armed instead of the code being recorded.
            PlatformPay.this.listener.onPayResult(result.success(), code, result.message(), orderId);

            if (code == 2) {
              registerLifecycle(activity);
            } else {
              payStatus = code;
            }
          }
        });
      } else {
        // With no implementation for this channel, the request is reported as a failure with code
        // 3 and a resource message, and no channel is contacted.
        listener.onPayResult(false, 3, Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")), orderId);
      }
    } else {
      ActivityExt.toast(msgId);
    }
  }

  /**
   * Call when the hosting activity goes away, so the application-level callback no longer holds
   * it.
   */
  public void release(Activity activity) {
    unregisterLifecycle(activity);
  }

  public final void unregisterLifecycle(Activity activity) {
    if (this.lifecycleCallbacks != null) {
      activity.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
      this.lifecycleCallbacks = null;
    }
  }

  /**
   * 监听Activity的生命周期方法.
   *
   * @param activity 需要监听的Activity.
   */
  public final void registerLifecycle(final Activity activity) {
    this.lifecycleCallbacks = new ActivityLifecycle() {
      @Override
      public void onActivityResumed(Activity act) {
        super.onActivityResumed(act);
        // Only the activity that started the payment triggers a query, and only while no inquiry
        // has reported success (payStatus 0).
        if (activity == act && payStatus != 0) {
          queryOrder(activity);
        }
      }
    };
    activity.getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
  }

  /**
   * 查询订单状态, 并将结果通知监听器.
   */
  public final void queryOrder(final Activity activity) {
    if (!this.inquiring) {
      this.inquiring = true;
      final ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_pay_inquiring"));
      AlListener<Void> inquiryListener = new AlListener<Void>() {
        @Override
        public void onFinished(AlResult<Void> result) {
          AlLog.v("///////*******: %s", result);
          payStatus = result.code();

          // Code 0 is final: success is reported and the resume hook is removed. Code 2 is
          // reported as a successful processing state, so the page keeps waiting and the next
          // resume queries again. Any other code is reported as a failure with the inquiry's own
          // message.
          if (payStatus == 0) {
            notifyListener(true, 0, Res.getString(Res.string("thee_ope_pay_status_success_subject")));
            unregisterLifecycle(activity);
          } else if (payStatus != 2) {
            notifyListener(false, payStatus, result.message());
          } else {
            notifyListener(true, 2, Res.getString(Res.string("thee_ope_pay_status_processing_subject")));
          }

          dialog.dismiss();
          // Cleared only after the result is handled, so a resume during the inquiry is ignored.
          inquiring = false;
        }
      };
      OrderInquiry inquiry = new OrderInquiry(this.order.getOrderId(), inquiryListener);
      inquiry.poll();
    }
  }

  /**
   * Needs the listener kept by a valid startPay; inquiry results go to onPayStatus, separate from
   * the channel's onPayResult.
   */
  public final void notifyListener(boolean success, int code, String message) {
    this.listener.onPayStatus(success, code, message, this.order.getOrderId());
  }

  /**
   * 创建一个通过jsCallback回调的监听器.
   *
   * @param webView          用于回调的WebView.
   * @param payResultFunc    现在支付结果的js函数名.
   * @param statusChangeFunc 现在支付状态查询结果的js函数名.
   * @return 回调接口.
   */
  public static Listener createWebListener(final AlWebView webView, final String payResultFunc, final String statusChangeFunc) {
    // Maps onPayResult to payResultFunc and onPayStatus to statusChangeFunc, each receiving one
    // JSON string such as {"success":true,"code":2,"message":"...","orderId":"A1"}.
    return new Listener() {
      @Override
      public void onPayResult(boolean result, int status, String message, String payId) {
        sendToJs(payResultFunc, result, status, message, payId);
      }

      @Override
      public void onPayStatus(boolean result, int status, String message, String payId) {
        sendToJs(statusChangeFunc, result, status, message, payId);
      }

      public final void sendToJs(String funcName, boolean success, int status, String message, String payId) {
        // A null webView or an empty function name drops the callback, and a JSONException while
        // building the object drops it as well.
        if (webView != null && !TextUtils.isEmpty(funcName)) {
          JSONStringer stringer = new JSONStringer();
          try {
            String json = stringer.object()
              .key("success").value(success)
              .key("code").value(status)
              .key("message").value(message)
              .key("orderId").value(payId)
              .endObject().toString();
            webView.invokeJsMethod(funcName, json);
          } catch (JSONException e) {
            // ignore
          }
        }
      }
    };
  }

  /**
   * onPayResult carries the channel's immediate outcome and onPayStatus the result of a later
   * order inquiry; both receive the order id.
   */
  public interface Listener {
    void onPayResult(boolean success, int code, String message, String payId);

    void onPayStatus(boolean success, int code, String message, String payId);
  }
}
