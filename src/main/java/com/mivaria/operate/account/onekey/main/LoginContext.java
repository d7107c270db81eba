package com.mivaria.operate.account.onekey.main;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.onekey.BuildConfig;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.cm.CmLoginImpl;
import com.mivaria.operate.account.onekey.ct.CtLoginImpl;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The one-key login state of the process: the client, its config from the one-key service and the carrier
 * service picked for the SIM (China Telecom's for a CT SIM, China Mobile's for any other). init must succeed
 * before pre-login checks and logins; until then they answer NOT_INIT.
 */
public final class LoginContext {

    public static final LoginContext INSTANCE = new LoginContext();
    public static String loginContextId;

    public Options options;
    public Client client;
    public ClientConfig config;
    public LoginImpl impl;
    public OnLoginFinishedListener loginFinishedListener;

    public static LoginContext getInstance() {
        return INSTANCE;
    }

    /**
     * A random id made once per process; one-key events are reported under it.
     */
    public static synchronized String getLoginContextId() {
        // The method is synchronized so concurrent first calls get the same id. It is never
        // cleared, not even by reset().
        if (loginContextId == null) {
            loginContextId = UUID.randomUUID().toString();
        }
        return loginContextId;
    }

    public static void notifyLoginFailed(OnLoginFinishedListener listener, long code, String message) {
        AlLog.d("====== one-key login failed: %s, %s", code, message);
        if (listener != null) {
            listener.onLoginFinished(code, message, null);
        }
    }

    /**
     * Fetches the client config, picks the carrier service and lets it init and pre-login; the listener gets the
     * pre-login's code, or the config request's code when that fails. A service whose config lacks a value
     * (CONFIG_MISS) is dropped again, so support checks answer NOT_INIT.
     */
    public void init(Options options, Client client, final OnResultListener listener) {
        // Options and client are stored before the request, so getClient and getClientId answer
        // even when the config request fails.
        this.options = options;
        this.client = client;
        AlLog.d("====== One-key init: %s", client);
        Request.post()
                .api(Api.configUrl())
                .body(buildConfigParams(client))
                .execute(ClientConfig.class, result -> {
                    AlLog.d("====== One-key config: %s", result.success() ? result.data() : result.message());
                    if (!result.success()) {
                        listener.onResult(result.code(), result.message());
                        return;
                    }
                    config = result.data();
                    final LoginImpl created = createImpl(MNC.current());
                    // impl is set before the service's init answers, so checkSupport already
                    // reaches it during init while canSupport stays false until it is initialized.
                    // The captured `created` lets a later init's service survive this callback's
                    // CONFIG_MISS.
                    impl = created;
                    created.initAndPreLogin(config, (code, message) -> {
                        // A service that lacks its config is not kept: it could not pre-login later either.
                        if (code == StatusCode.CONFIG_MISS && impl == created) {
                            impl = null;
                        }
                        listener.onResult(code, message);
                    });
                });
    }

    public static LoginImpl createImpl(MNC mnc) {
        // The service name comes from MNC.value(), not from the mnc argument, which only picks the
        // class.
        String service = MNC.mnType(MNC.value());
        return mnc == MNC.CT ? new CtLoginImpl("tianyi", service) : new CmLoginImpl("cmcc", service);
    }

    public static Map<String, String> buildConfigParams(Client client) {
        Map<String, String> params = new HashMap<>();
        params.put("clientId", client.getClientId());
        params.put("channel", client.getChannel());
        params.put("customer", client.getCustomer());
        String packageName = App.packageName();
        params.put("packageName", packageName);
        String appSign = App.certMd5();
        params.put("appSign", appSign);
        // customer is sent but is not one of the sign's inputs.
        params.put("sign", Api.sign(client.getClientId(), client.getChannel(), packageName, appSign));
        return params;
    }

    public boolean canSupport() {
        // This requires isInitialized, while checkSupport and quickLogin only need a non-null
        // impl.
        return impl != null && impl.isInitialized();
    }

    public void checkSupport(OnResultListener listener) {
        if (impl == null) {
            listener.onResult(StatusCode.NOT_INIT, Res.getString(Res.string("thee_login_error_not_init")));
            return;
        }
        impl.fetchPreLoginStatus(listener);
    }

    public PreLoginStatus getPreLoginStatus() {
        if (impl == null) {
            // The phone is "" rather than null, so fetchPhoneNumber always answers a string.
            return new PreLoginStatus(StatusCode.NOT_INIT, PreLoginStatus.OPERATOR_UNKNOWN, PreLoginStatus.SERVICE_UNKNOWN, "");
        }
        return impl.getPreLoginStatus();
    }

    /**
     * The listener is kept, as the carrier services answer the login through getLoginFinishedListener.
     */
    public void quickLogin(Activity activity, OnLoginFinishedListener listener, LoginUiModel uiModel) {
        // The listener is stored even when impl is null, so getLoginFinishedListener always
        // answers the latest caller's listener.
        loginFinishedListener = listener;
        if (impl == null) {
            notifyLoginFailed(listener, StatusCode.NOT_INIT, Res.getString(Res.string("thee_login_error_not_init")));
            return;
        }
        impl.startLogin(activity, config, uiModel, listener);
    }

    public OnLoginFinishedListener getLoginFinishedListener() {
        return loginFinishedListener;
    }

    public void reset() {
        // Options, client and the context id are kept. init must run again before checks or logins
        // can succeed.
        impl = null;
        config = null;
        loginFinishedListener = null;
    }

    public Client getClient() {
        // A fresh Client is returned on each call when none is set, so changes to it are not kept.
        return client != null ? client : new Client();
    }

    public String getClientId() {
        return client != null && !TextUtils.isEmpty(client.getClientId()) ? client.getClientId() : "";
    }

    public String getReportKey() {
        return getLoginContextId();
    }

    public String getUserAgent() {
        // The result reads "OneKeyLogin/" + MODULE_VERSION + " (" + VERSION_CODE + ")".
        return "OneKeyLogin/" + BuildConfig.MODULE_VERSION + " (" + BuildConfig.VERSION_CODE + ")";
    }
}
