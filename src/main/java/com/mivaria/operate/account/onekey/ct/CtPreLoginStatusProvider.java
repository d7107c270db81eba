/*
 * Keeps the latest pre-login status from CtAuth and decides when a new request is needed. preLogin
 * stores the key and service code used for event reporting, then requests. fetchPreLoginStatus
 * answers from the cached status while it is valid and otherwise requests again, and resetStatus
 * drops the cache and requests in the background. Every request replaces the cached status before
 * its listener runs, and reports a timed event only for a valid result.
 */
package com.mivaria.operate.account.onekey.ct;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.report.Event;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

/**
 * 天翼预登录业务服务
 */
class CtPreLoginStatusProvider {
    private String appKey;
    private String serviceCode;

    private final CtSetting timeout = new CtSetting(5000, 5000, 10000);
    private CtPreLoginStatus preLoginStatus = new CtPreLoginStatus();

    private boolean isValid() {
        return preLoginStatus.isValid();
    }

    public void resetStatus() {
        // The empty status is invalid, so a fetch that arrives before the new response makes its
        // own request.
        preLoginStatus = new CtPreLoginStatus();
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                AlLog.d("====== reset Ct SDK pre-login status: %s", preLoginStatus.isValid());
                AlLog.v("====== reset Ct SDK pre-login status: %s", preLoginStatus);
            }
        });
    }

    public void preLogin(String appKey, String serviceCode, final OnResultListener listener) {
        this.appKey = appKey;
        this.serviceCode = serviceCode;

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                AlLog.d("====== Pre-Login Ct SDK: %s", isValid());
                AlLog.v("****** Pre-Login Ct SDK: %s", response);
                listener.onResult(preLoginStatus.resultCode, preLoginStatus.getMessage());
            }
        });
    }

    public void fetchPreLoginStatus(final AlListener<CtPreLoginStatus> listener) {
        if (isValid()) {
            AlLog.d("====== Ct SDK use current preLogin state");
            // The cached path reports OK without a payload or message.
            listener.onFinished(new AlResult<CtPreLoginStatus>(AlResult.OK));
            return;
        }

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                AlLog.d("====== Ct SDK preLogin: %s", isValid());
                AlLog.v("****** Ct SDK preLogin: %s", response);
                listener.onFinished(
                        new AlResult<>(preLoginStatus.resultCode, isValid(), preLoginStatus.getMessage()));
            }
        });
    }

    public void requestPreLogin(final ResultListener listener) {
        // Timing starts before the SDK call. appKey and serviceCode are null until preLogin has
        // run.
        final Event event = new Event()
                .setThirdParty("tianyi", serviceCode, appKey)
                .setAction("pre_login")
                .markStart();

        CtAuth.getInstance().requestPreLogin(timeout, new ResultListener() {
            @Override
            public void onResult(String response) {
                preLoginStatus = CtPreLoginStatus.parse(response);
                if (preLoginStatus.isValid()) {
                    event.report();
                }
                listener.onResult(response);
            }
        });
    }

    public PreLoginStatus toPreLoginStatus() {
        if (preLoginStatus == null) {
            return new PreLoginStatus(80104L, 3, 3, "");
        }
        return new PreLoginStatus(preLoginStatus.resultCode, preLoginStatus.operatorType, 2, "");
    }
}
