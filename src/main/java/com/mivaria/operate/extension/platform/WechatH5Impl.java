package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * 微信H5支付实现类.
 *
 */
public class WechatH5Impl extends AbsPayImpl {
  public static final String SCHEME = "weixin://";

  public WechatH5Impl() {}

  @Override
  public boolean checkResponse(JSONObject args) {
    return new JSONLint().notEmpty("order_id")
      .notEmpty("url")
      .on(args);
  }

  @Override
  public AlResult<Void> validateParams(String channelId) {
    return AlChecker.isWechatInstalled() ? AlResult.OK : new AlResult<Void>(3, false, Res.string("thee_ope_pay_impl_wechat_not_installed"));
  }

  /**
   * 准备进行支付.
   *
   * @param activity {@link Activity} 当前Activity环境
   * @param result   {@link JSONObject} 从后台获取的支付信息
   */
  @Override
  public void doPay(Activity activity, JSONObject result, AlListener<PayStatus> listener) {
    String querystring = result.optString("url");
    AlLog.v("*********: load wechat h5 url: %s", querystring);

    if (querystring.startsWith(SCHEME)) { // 必须以weixin://开头
      launchWechat(activity, querystring, listener);
    } else {
      // Any other URL scheme fails with code 3 without an attempt to open it.
      AlResult<Void> res = new AlResult<>(3, false, Res.string("thee_ope_pay_impl_wechat_error_miss_protocol"));
      listener.onFinished(toPayStatusResult(res));
    }

    // Runs on both paths, after the listener has been given the result.
    dismissProgress();
  }

  public final void launchWechat(Activity activity, String uri, AlListener<PayStatus> listener) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    try {
      // Limiting the intent to the WeChat package means startActivity throws when that app can't
      // handle the URI, which reaches the catch below instead of opening some other app.
      intent.setPackage("com.tencent.mm");
      intent.setData(Uri.parse(uri));

      activity.startActivity(intent);
      AlContext.Options options = AlContext.options();
      activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
      // Code 2 rather than 0, because the launch only hands the user to WeChat; PlatformPay arms
      // its resume-time inquiry on this code.
      listener.onFinished(toPayStatusResult(new AlResult<Void>(2, true, Res.string("thee_ope_pay_status_processing_details"))));
    } catch (Exception e) {
      listener.onFinished(toPayStatusResult(new AlResult<Void>(3, false, Res.string("thee_ope_pay_impl_wechat_not_launched"))));
      reportLaunchFailure(e, intent);
    }
  }

  public final void reportLaunchFailure(Exception e, Intent intent) {
    // The intent carries only a package and data, so its extras are absent and the report's params
    // are the text "null".
    Bundle extras = intent.getExtras();
    new OpeExpReport().setAction("pay.third.wechat.launch_app")
      .setParams(String.valueOf(extras))
      .setErrorResponse(e.toString())
      .send();
    AlLog.e(e, "launch wechat app failed: %s", e.getMessage());
  }
}
