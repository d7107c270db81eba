package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.User;
import com.mivaria.operate.account.onekey.report.Event;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

/**
 * Sends a carrier's login token to the one-key service and hands the phone number and token it answers to the
 * login listener. A successful login is reported as a "login" event of the carrier's service.
 */
public class LoginResultProvider {

    public final String p3rdName;
    public final String p3rdVersion;
    public final String serviceName;
    /**
     * This field is not final. It is null until setAppKey and is read when requestLogin builds its
     * event.
     */
    public String appKey;

    public LoginResultProvider(String p3rdName, String p3rdVersion, String serviceName) {
        this.p3rdName = p3rdName;
        this.p3rdVersion = p3rdVersion;
        this.serviceName = serviceName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Posts params as a form to url. Success answers code 0 and a User; a failure answers the service's code and
     * message through LoginContext.notifyLoginFailed.
     */
    public void requestLogin(String url, Map<String, String> params, final OnLoginFinishedListener listener) {
        // The event is started before the request so it spans the round trip. It is reported only
        // on success, so a failed login sends no login event.
        final Event event = new Event().setThirdParty(p3rdName, serviceName, appKey)
                .putParam("p3rdVersion", p3rdVersion)
                .setAction(Event.login)
                .markStart();
        Request.post()
                .api(url)
                .body(params)
                .execute(LoginResult.class, result -> {
                    AlLog.d("====== %s login request: %s", p3rdName, result.success());
                    if (result.success()) {
                        event.report();
                        // The success code is StatusCode.SUCCESS, not the service's own code,
                        // paired with the service's message.
                        listener.onLoginFinished(StatusCode.SUCCESS, result.message(), User.fromLoginResult(result.data()));
                    } else {
                        // The user passed on failure is null.
                        LoginContext.notifyLoginFailed(listener, result.code(), result.message());
                    }
                });
    }
}
