/*
 * Pays through the Alipay SDK's PayTask. The server response must carry params and order_id. The
 * params string goes to PayTask.pay on a worker thread, and a Handler created in doPay brings the
 * raw result back to the thread that called doPay. There toResult maps it to a PayStatus code, and
 * code-3 failures are reported.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

class AliPayImpl extends AbsPayImpl {
    public static final String CHANNEL_ID = "77";

    public AliPayImpl() {}

    @Override
    public boolean checkResponse(JSONObject params) {
        return new JSONLint()
                .notEmpty("params")
                .notEmpty("order_id")
                .on(params)
                ;
    }

    @Override
    public Map<String, String> getExtraParams() {
        ConfigModel model = OperateProvider.getInstance().getConfigModel();
        return new ChainedMap<String, String>()
                .chain("body", model.payInfo.body)
                ;
    }

    @Override
    public void doPay(final Activity activity, JSONObject params, final AlListener<PayStatus> callback) {
        // Closes the progress dialog before handing over to the SDK.
        dismissProgress();
        final String payParams = params.optString("params");
        // The Handler binds to the looper of the thread calling doPay, so that thread must have
        // one.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_PAY_RESULT) {
                    AlResult<PayStatus> r = parseResult(AliPayImpl.this, (String) msg.obj);
                    // Only code-3 failures are reported. Cancellation (1) and processing (2) are
                    // not.
                    if (r.code() == 3) {
                        reportFailure(AliPayImpl.this, r.code(), payParams, r.message());
                    }
                    callback.onFinished(r);
                }
                return false;
            }
        });
        Thread pt = new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask pt = new PayTask(activity);
                AlLog.v("AliPay pay will start: %s", pt.getVersion());
                String result = pt.pay(payParams, true);
                AlLog.v("AliPay(%s) result: %s", pt.getVersion(), result);
                Message msg = handler.obtainMessage(MSG_PAY_RESULT, result);
                msg.sendToTarget();
            }
        });
        pt.start();
    }

    public static void reportFailure(AliPayImpl impl, int code, String params, String message) {
        impl.reportInvoke(code, params, message);
    }

    public static final int MSG_PAY_RESULT = 0x01;

    public static AlResult<PayStatus> parseResult(AliPayImpl impl, String result) {
        return impl.toResult(result);
    }

    public final AlResult<PayStatus> toResult(String result) {
        // Takes the number between the first "{" and the last "}" of the resultStatus segment. For
        // "resultStatus={6001};memo={}" that is 6001, which maps to code 1. With no such segment,
        // statusCode stays 0 and falls to the default branch.
        String[] rs = result.split(";");
        int statusCode = 0;
        for (String r : rs) {
            if (r.startsWith("resultStatus")) {
                statusCode = Integer.parseInt(r.substring(r.indexOf("{") + 1, r.lastIndexOf("}")));
            }
        }
        AlResult<PayStatus> retVal;
        // 9000 maps to success 0. 4000, 6002 and 4001 map to failure 3, and 6001 maps to 1. Any
        // other status is treated as processing 2 with success true.
        switch (statusCode) {
            case 9000:
                retVal = new AlResult<PayStatus>(0,
                        true,
                        Res.string("thee_ope_pay_status_success_details"));
                break;
            case 4000:
                retVal = new AlResult<PayStatus>(3, false,
                        Res.string("thee_ope_pay_impl_ali_pay_system_abnormal"));
                break;
            case 6001:
                retVal = new AlResult<PayStatus>(1, false,
                        Res.string("thee_ope_pay_status_cancelled_details"));
                break;
            case 6002:
                retVal = new AlResult<PayStatus>(3, false,
                        Res.string("thee_network_error_normal"));
                break;
            case 4001:
                retVal = new AlResult<PayStatus>(3, false,
                        Res.string("thee_ope_pay_status_failed_details_e_data"));
                break;
            default:
                retVal = new AlResult<PayStatus>(2, true,
                        Res.string("thee_ope_pay_status_processing_details"));
        }
        return toPayStatusResult(retVal);
    }

    /**
     * Sends an exception report naming this channel's invoke action, with the pay params, message
     * and status code.
     */
    public final void reportInvoke(int code, String params, String message) {
        new OpeExpReport()
                .setAction(String.format("pay.third.%s.invoke_api", CHANNEL_ID))
                .setParams(params)
                .setErrorResponse(message)
                .setStatusCode(code)
                .send()
                ;
    }
}
