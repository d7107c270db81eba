/*
 * Shared base for channels that finish payment in the WeChat app. Validation requires the app to
 * be installed, and launchWechat opens a prepay URL in it.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

public abstract class WechatBase extends AbsPayImpl {
    @Override
    public AlResult<Void> validateParams(String channelId) {
        boolean installed = AlChecker.isWechatInstalled();
        if (installed) {
            return AlResult.OK;
        } else {
            return new AlResult<Void>(3, false,
                    Res.string("thee_ope_pay_impl_wechat_not_installed"));
        }
    }

    /**
     * Reports code 2 (processing) right after the app starts, since the final result is not known
     * here. If starting fails, the caller gets code 3 and a launch-failure report is sent with the
     * intent's extras.
     */
    public final void launchWechat(Activity activity, String prepayUrl, final AlListener<PayStatus> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Limits the view intent to the WeChat package, so only that app can handle the URL.
            // Any exception while starting it leads to the catch branch.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(prepayUrl));
            activity.startActivity(intent);
            AlContext.Options soo = AlContext.options();
            activity.overridePendingTransition(soo.startInAnim, soo.startOutAnim);
            notifyProcessing(callback);
        } catch (Exception e) {
            callback.onFinished(toPayStatusResult(new AlResult<Void>(3, false,
                    Res.string("thee_ope_pay_impl_wechat_not_launched"))));
            reportLaunchFailure(e, intent);
        }
    }

    public final void reportLaunchFailure(Exception e, Intent intent) {
        Bundle extra = intent.getExtras();
        new OpeExpReport()
                .setAction("pay.third.wechat.launch_app")
                .setParams(String.valueOf(extra))
                .setErrorResponse(e.toString())
                .send();
        e.printStackTrace();
    }

    /**
     * Non-final, unlike launchWechat, so subclasses can replace the processing report.
     */
    public void notifyProcessing(AlListener<PayStatus> callback) {
        callback.onFinished(toPayStatusResult(new AlResult<Void>(2, true,
                Res.string("thee_ope_pay_status_processing_details"))));
    }
}
