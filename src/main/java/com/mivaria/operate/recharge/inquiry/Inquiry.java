package com.mivaria.operate.recharge.inquiry;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

/**
 * Asks the SDK's backend whether an order is paid. The reply's top-level code says it: 0 paid,
 * 2 still processing, anything else failed (with the reply's message).
 */
public class Inquiry {

  /** Built at each call from ApiProvider.BASE_URL, so a base set after loading still applies. */
  public static final String ORDER_INQUIRY = "order-inquiry";

  /** A processing answer is asked again, at most this many times in all, INTERVAL_MS apart. */
  public static final int MAX_TIMES = 3;
  public static final long INTERVAL_MS = 2000;

  public static final int CODE_PAID = 0;
  public static final int CODE_PROCESSING = 2;

  public final String payId;
  public final String channelId;
  public final AlListener<Void> listener;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * This is never reset, so one instance supports one poll sequence.
   */
  public int times;

  public Inquiry(String payId, String channelId, AlListener<Void> listener) {
    this.payId = payId;
    this.channelId = channelId;
    this.listener = listener;
  }

  /**
   * The listener is called once, with the first answer that is not "processing", or with the
   * last one.
   */
  public void poll() {
    // The count rises before sending. With MAX_TIMES 3 there are at most three requests, with 2 s
    // waits between them.
    times++;
    Request request = Request.post()
        .api(ApiProvider.BASE_URL + ORDER_INQUIRY)
        .header("MTOKEN", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
        .body(OperateProvider.getInstance().getDeviceParams())
        .body("order_id", payId);
    if (!TextUtils.isEmpty(channelId)) {
      request.body("channel", channelId);
    }
    request.execute(JSONModel.class, new AlListener<JSONModel>() {
      @Override
      public void onFinished(AlResult<JSONModel> result) {
        AlResult<Void> status = toStatus(result);
        AlLog.v("inquiry %s (%d/%d): %s", payId, times, MAX_TIMES, status);
        // Only "processing" is asked again. If the last try is still processing, the listener gets
        // success with code 2, so callers must check the code as well as success().
        if (status.success() && status.code() == CODE_PROCESSING && times < MAX_TIMES) {
          handler.postDelayed(Inquiry.this::poll, INTERVAL_MS);
        } else {
          listener.onFinished(status);
        }
      }
    });
  }

  public static AlResult<Void> toStatus(AlResult<?> result) {
    int code = result.code();
    if (result.success() && (code == CODE_PAID || code == CODE_PROCESSING)) {
      // Paid and processing are both successes; any other code is a failure even when the request
      // itself went through.
      return new AlResult<>(code, true, result.message());
    }
    return new AlResult<>(code, false, result.message());
  }
}
