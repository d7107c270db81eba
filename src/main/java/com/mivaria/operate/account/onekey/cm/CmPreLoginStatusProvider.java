/*
 * Caches the latest pre-login status returned by getPhoneInfo and shares it between
 * initialisation, login and reset. preLoginWithConfig must run first, because requestPhoneInfo
 * reads config and serviceName. All three entry points share requestPhoneInfo, which replaces
 * status before calling the caller's listener, so every callback reads the fresh status.
 * preLoginWithConfig and preLoginAsync skip the SDK call while the cached status is still valid.
 */
package com.mivaria.operate.account.onekey.cm;

import com.cmic.gen.sdk.auth.GenTokenListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.account.onekey.report.Event;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

class CmPreLoginStatusProvider {

    /**
     * Used for getPhoneInfo; the login call uses 110 instead.
     */
    public static final int PRE_LOGIN_REQUEST_CODE = 111;

    /**
     * Null until preLoginWithConfig runs, and requestPhoneInfo dereferences it.
     */
    public ClientConfig config;
    public String serviceName;
    public CmPreLoginStatus status;

    public CmPreLoginStatusProvider() {
    }

    public void resetToken() {
        // 重置预登录结果
        status = new CmPreLoginStatus();
        requestPhoneInfo(new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int i, JSONObject result) {
                AlLog.d("====== CmUnion reset token: %s", isProviderValid(CmPreLoginStatusProvider.this));
                AlLog.v("****** CmUnion reset token: %s", result);
            }
        });
    }

    public void preLoginWithConfig(String serviceName, ClientConfig config, final OnResultListener listener) {
        this.serviceName = serviceName;
        this.config = config;
        if (hasValidStatus()) {
            AlLog.d("====== CmUnion use current preLogin state");
            // The cached path reports the status's own code, which is 0 because the status is
            // valid.
            listener.onResult(status.resultCode, status.resultDesc);
            return;
        }

        requestPhoneInfo(new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int i, JSONObject result) {
                AlLog.d("====== Pre-Login CmUnion SDK: %s", isProviderValid(CmPreLoginStatusProvider.this));
                AlLog.v("****** Pre-Login CmUnion SDK: %s", result);

                // By this point requestPhoneInfo has already replaced status with the parsed
                // reply.
                listener.onResult(status.resultCode, status.resultDesc);
            }
        });
    }

    public void preLoginAsync(final AlListener<CmPreLoginStatus> callback) {
        if (hasValidStatus()) {
            AlLog.d("====== CmUnion use current preLogin state");
            // Unlike preLoginWithConfig, the cached path here reports AlResult.OK rather than the
            // status code.
            callback.onFinished(new AlResult<CmPreLoginStatus>(AlResult.OK));
            return;
        }

        requestPhoneInfo(new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int i, JSONObject result) {
                AlLog.d("====== CmUnion preLogin now: %s", isProviderValid(CmPreLoginStatusProvider.this));
                AlLog.v("****** CmUnion preLogin now: %s", result);

                // The success flag comes from validity, so code 0 with a past expiry time still
                // counts as failure.
                callback.onFinished(
                        new AlResult<CmPreLoginStatus>(status.resultCode,
                                                                       isProviderValid(CmPreLoginStatusProvider.this),
                                                                       status.resultDesc));
            }
        });
    }

    public static boolean isProviderValid(CmPreLoginStatusProvider provider) {
        return provider.hasValidStatus();
    }

    public final boolean hasValidStatus() {
        // status is null before the first reply.
        return status != null && status.isValid();
    }

    public final void requestPhoneInfo(final GenTokenListener listener) {
        // The event is timed from before the SDK call and is reported only when the parsed status
        // is valid, so failed pre-logins are never reported.
        final Event event = new Event().setThirdParty("cmcc", serviceName, config.cmId())
                .setAction("pre_login")
                .markStart();

        CmLoginImpl.createAuthHelper()
                .getPhoneInfo(config.cmId(),
                        config.cmKey(),
                        new GenTokenListener() {
                            @Override
                            public void onGetTokenComplete(int i, JSONObject result) {
                                // Replaced before the caller's listener runs, so the listener and
                                // hasValidStatus both see the new reply.
                                status = CmPreLoginStatus.parse(result);
                                if (status.isValid()) {
                                    event.report();
                                }

                                listener.onGetTokenComplete(i, result);
                            }
                        },
                        PRE_LOGIN_REQUEST_CODE);
    }

    public PreLoginStatus toPreLoginStatus() {
        // With a status, it gives the status code and the current MNC ordinal; before any reply,
        // it gives 80104 with the fixed values 3 and 3.
        return status != null
               ? new PreLoginStatus(status.resultCode, MNC.current().ordinal(), 0, "")
               : new PreLoginStatus(80104L, 3, 3, "");
    }

}
