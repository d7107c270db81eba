/*
 * Holds the one shared recharge session. start checks the order through PayChecker and opens
 * PayDialog, which updates the shared status as payment and inquiry results arrive. A session ends
 * through complete, which passes a given result straight to the listener, or through finish.
 * finish reports the stored status, cancels the pay order unless the status is success or
 * processing, and saves the channel on success. The inProgress flag gates both endings, and the
 * listener is dropped once it has been called, so it hears at most one result per start. cancel
 * runs when the dialog closes and clears the order and status after finish.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

public class ApiRecharge {

  public static final int STATUS_UNDEFINED  = -1;
  /**
   * PayDialog's status starts at this code; cancel uses it, together with an empty pay id, to spot
   * a session where no payment was made.
   */
  public static final int STATUS_PROCESSING = -2;

  public static final ApiRecharge INSTANCE = new ApiRecharge();

  public OrderModel order;
  public boolean inProgress;
  public boolean paySuccess;
  public PayStatus status;

  public TheeListener listener;

  public static ApiRecharge getInstance() {
    return INSTANCE;
  }

  public void start(Activity activity, TheeOrder order, TheeListener listener) {
    AlLog.v("*****************: %s, %s", inProgress, order);
    // With no listener nothing could be reported, so the call is dropped before any state is set.
    if (listener == null) {
      AlLog.e("3387 Operate SDK: recharge callback CANNOT be null!");
      return;
    }

    // block repeated call
    if (inProgress) {
      // A second start during a session is refused with code 5, and the running session is left as
      // it is.
      listener.onResult(false, 5, Res.getString(Res.string("thee_ope_pay_error_repeat_call")));
      return;
    }

    this.order = new OrderModel(order);
    this.listener = listener;
    // The flag is set before the checks because PayChecker reports failures through complete,
    // which does nothing unless a session is in progress.
    inProgress = true;

    // When canPay is false, the checker has already called complete, which told the listener and
    // cleared inProgress; status stays unset then.
    if (new PayChecker().canPay(order, activity)) {
      status = new PayStatus(STATUS_PROCESSING).setDetailsRes(Res.string("thee_ope_pay_status_processing_details"))
          .setTipRes( Res.string("thee_ope_pay_status_processing_tips"));
      PayDialog.showPay(activity, OperateProvider.getInstance().getConfigModel().payConfig.url, order);
    }

  }

  public void cancel() {

    if (!inProgress) {
      return;
    }

    // Only a status still at processing with no pay id is turned into the cancelled code 1; a
    // status set by a payment or an inquiry is reported as it is.
    if (status.code == STATUS_PROCESSING && TextUtils.isEmpty(order.getPayId())) {
      status = new PayStatus(1).setDetailsRes(Res.string("thee_ope_pay_status_cancelled_details"));
    }

    finish();

    /* reset all to avoid repeated operation */
    inProgress = false;
    status = null;
    order = null;
  }

  public boolean isPaySuccess() {
    return paySuccess;
  }

  public boolean isAvailable() {
    return OperateProvider.getInstance().isAppContextReady()
        && order != null && ApiAccount.isLoggedIn();
  }

  public synchronized void finish() {
    AlLog.v("*****************>>>>>: %s, %s, %s, %s",
        inProgress, order, status, listener == null);

    if (!inProgress) {
      return;
    }

    /* CANCEL pay order if user cancel / pay failed */
    {
      // finish needs status to be set, as start does when the dialog opens.
      if (!status.isSuccessOrProcessing()) {
        getOrder().cancelPay();
      }
    }

    if (status.isSuccessOrProcessing()) {
      paySuccess = true;
      // The saved channel is handed back to the payment page by memoChannel on the next payment.
      PayPref.saveLatestChannel(order.getChannelId());
    }

    if (listener != null) {
      listener.onResult(status.isSuccessOrProcessing(), status.code, status.details);
      listener = null;
    }

    inProgress = false;
  }

  public OrderModel getOrder() {
    return order;
  }

  public PayStatus getStatus() {
    // When status is null, each call returns a new code 9 failure object, so setters called on it
    // do not change the session.
    return status == null ? (new PayStatus(9).setDetailsRes(Res.string("thee_ope_pay_status_failed_details_null")))
        : status;
  }

  /**
   * Reports the given result without cancelling the pay order or touching paySuccess; PayChecker
   * uses it for failed checks.
   */
  public synchronized void complete(AlResult<Void> result) {

    AlLog.v("+++++++++++++++++>>>>>: %s, %s, %s",
        inProgress, order, result, listener == null);

    if (!inProgress) {
      return;
    }

    if (listener != null) {
      listener.onResult(result.success(), result.code(), result.message());
      listener = null;
    }

    inProgress = false;
  }

  /**
   Reset pay success flag
   **/
  public void resetPaySuccess() {
    paySuccess = false;
  }

}
