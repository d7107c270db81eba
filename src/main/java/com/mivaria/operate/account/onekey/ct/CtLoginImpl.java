/*
 * Runs one-key login through the CtAuth SDK. initAndPreLogin, or else startLogin, initializes the
 * SDK with the configured key. startLogin then makes sure a valid pre-login exists through
 * CtPreLoginStatusProvider before opening the SDK's auth activity. The auth callback parses the
 * response into a CtLoginResult and, on success, hands signed parameters to LoginResultProvider
 * for the server login. Either way it closes the auth activity and starts a new pre-login, while
 * lifecycle callbacks on the auth activity attach extend views and carry the privacy checkbox
 * state.
 */
package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.component.ViewExtender;
import com.mivaria.operate.account.onekey.main.Api;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.account.onekey.main.LoginImpl;
import com.mivaria.operate.account.onekey.main.LoginResultProvider;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.account.onekey.main.StatusCode;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.ActivityLifecycle;

import java.util.HashMap;
import java.util.Map;

public class CtLoginImpl implements LoginImpl {

    private final String providerName;
    private final String serviceCode;
    /**
     * Set only by initSdk. startLogin and fetchPreLoginStatus read it to decide whether the SDK
     * still has to be set up.
     */
    boolean initialized;

    private final LoginResultProvider loginResultProvider;
    private final CtPreLoginStatusProvider preLoginProvider;
    /**
     * Last successful auth result. appendAuthParams reads its codes, so it is assigned in the auth
     * callback before requestLogin builds the parameters.
     */
    private CtLoginResult loginResult;
    /**
     * Server login endpoint, copied from config only after pre-login succeeds in startLogin and
     * read later in the auth callback.
     */
    private String ctApi;
    /**
     * Read by initSdk, so both init paths assign it before calling initSdk.
     */
    private String appKey;
    /**
     * The callbacks currently registered on the application. They are replaced on each
     * openAuthPage and cleared when the auth activity finishes.
     */
    private ActivityLifecycle lifecycleCallbacks;

    public CtLoginImpl(String providerName, String serviceCode) {
        this.providerName = providerName;
        this.serviceCode = serviceCode;
        preLoginProvider = new CtPreLoginStatusProvider();
        loginResultProvider = new LoginResultProvider("tianyi", "4.5.9", serviceCode);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return preLoginProvider.toPreLoginStatus();
    }

    @Override
    public String getName() {
        return providerName;
    }

    @Override
    public void initAndPreLogin(final ClientConfig config, final OnResultListener listener) {
        // All three values are required. If any is null or empty the listener gets CONFIG_MISS,
        // and neither the SDK nor pre-login is started.
        if (TextUtils.isEmpty(config.ctKey()) || TextUtils.isEmpty(config.ctSecret()) || TextUtils.isEmpty(config.ctApi())) {
            listener.onResult(StatusCode.CONFIG_MISS,
                    Res.getString(Res.string("thee_login_error_config_miss")));
            return;
        }

        appKey = config.ctKey();
        initSdk(config);
        // The pre-login outcome reaches the listener later through the provider's callback.
        preLoginProvider.preLogin(appKey, serviceCode, listener);
        loginResultProvider.setAppKey(appKey);
    }

    @Override
    public void fetchPreLoginStatus(final OnResultListener listener) {
        // Before initialization no request is made, and the listener gets 80103 with the
        // not-initialized message.
        if (isInitialized()) {
            preLoginProvider.fetchPreLoginStatus(new AlListener<CtPreLoginStatus>() {
                @Override
                public void onFinished(AlResult<CtPreLoginStatus> result) {
                    listener.onResult(result.code(), result.message());
                }
            });
        } else {
            listener
                    .onResult(80103L, Res.getString(Res.string("thee_login_error_not_init")));
        }
    }

    @Override
    public void startLogin(final Activity activity, final ClientConfig config, final LoginUiModel model,
            final OnLoginFinishedListener loginListener) {
        // initSdk uses the appKey field, so it is taken from config here when initAndPreLogin has
        // not run.
        if (!initialized) {
            // Only the key is checked here, while initAndPreLogin also requires the secret and the
            // API.
            if (TextUtils.isEmpty(config.ctKey())) {
                LoginContext.notifyLoginFailed(loginListener, StatusCode.CONFIG_MISS,
                        Res.getString(Res.string("thee_login_error_config_miss")));
                return;
            }
            appKey = config.ctKey();
            loginResultProvider.setAppKey(appKey);
            initSdk(config);
            AlLog.d("====== CtUnion: 3rd service OK: %s", initialized);
        }

        // Reuses a still-valid pre-login or requests a new one. The auth page opens only on
        // success; otherwise the failure code and message go to loginListener.
        preLoginProvider.fetchPreLoginStatus(new AlListener<CtPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CtPreLoginStatus> result) {
                if (result.success()) {
                    ctApi = config.ctApi();
                    openAuthPage(activity, model);
                } else {
                    LoginContext.notifyLoginFailed(loginListener, result.code(), result.message());
                }
            }
        });
    }

    public final void initSdk(ClientConfig config) {
        // The SDK debug flag follows the app-wide debuggable option.
        CtAuth.getInstance().init(AlContext.appContext(), appKey, config.ctSecret(), AlContext.options().debuggable);
        initialized = true;
        AlLog.d("====== Init 3rd service: %s ======", getName() + ", " + isInitialized());
    }

    private void openAuthPage(final Activity activity, final LoginUiModel model) {
        // Both outcomes of the auth page report to the listener held by LoginContext, not to the
        // loginListener given to startLogin.
        final OnLoginFinishedListener listener = LoginContext.getInstance().getLoginFinishedListener();
        CtUiAssemble uiAssemble = new CtUiAssemble(activity.getLayoutInflater());

        AlLog.d("====== CtUnion use 3rd service...");
        MNC.showP3rdAndMNC(Res.string("thee_login_3rd_ct"));

        // Registered before openAuthActivity so that the SDK activity's first resume is observed.
        registerLifecycleCallbacks(activity, model);
        AuthViewConfig uiConfig = uiAssemble.buildViewConfig(model);

        CtAuth.getInstance().openAuthActivity(activity, uiAssemble.buildPageConfig(model), uiConfig, new ResultListener() {
            @Override
            public void onResult(String response) {
                CtLoginResult loginResult = CtLoginResult.parse(response);
                AlLog.d("====== CtUnion callback: %s", loginResult.isSuccess());
                AlLog.v("****** CtUnion callback: %s", response);

                if (loginResult.isSuccess()) {
                    CtLoginImpl.this.loginResult = loginResult;
                    // The model's params are copied into a new map, so the auth fields added by
                    // appendAuthParams go into the copy and not into the map getParams returned.
                    loginResultProvider
                            .requestLogin(ctApi, appendAuthParams(new HashMap<String, String>(model.getParams())), listener);
                } else {
                    LoginContext.notifyLoginFailed(listener, loginResult.getResultCode(), loginResult.getMessage());
                }

                // Runs on both outcomes: the auth activity is closed, the cached pre-login status
                // is dropped, and a fresh pre-login request starts.
                CtAuth.getInstance().finishAuthActivity();
                preLoginProvider.resetStatus();
            }
        });
    }

    private void registerLifecycleCallbacks(final Activity activity, final LoginUiModel model) {
        // Only one set of callbacks is kept, so a registration that was never cleared is removed
        // first.
        if (lifecycleCallbacks != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        lifecycleCallbacks = new ActivityLifecycle() {
            // Stays -1 until the auth activity is first paused, then 0 for checked or 1 for
            // unchecked. While it is -1, the checkbox takes the model's default on resume.
            private int privacyState = -1;

            @Override
            public void onActivityResumed(Activity act) {
                if (act.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    // Matched by class name, so only the SDK's auth activity is touched. Extend
                    // views are bound again on every resume.
                    ViewExtender.attachExtendViews(act, model.getExtendViews());
                    CheckBox checkBox = act.findViewById(Res.id("ct_auth_privacy_checkbox"));
                    // Try to keep the last status after privacy page back
                    if (checkBox != null && privacyState == -1) {
                        checkBox.setChecked(model.isPrivacyChecked());
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity act) {
                if (act.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    CheckBox checkBox = act.findViewById(Res.id("ct_auth_privacy_checkbox"));
                    if (checkBox != null) {
                        privacyState = checkBox.isChecked() ? 0 : 1; // 0 for checked, 1 for not
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity act) {
                // Unregisters only when the auth activity is really finishing, not when it is
                // destroyed to be recreated.
                if (act.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")
                        && act.isFinishing()) {
                    act.getApplication().unregisterActivityLifecycleCallbacks(this);
                    // Clears the field only if a newer registration has not already replaced it.
                    if (lifecycleCallbacks == this) {
                        lifecycleCallbacks = null;
                    }
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private Map<String, String> appendAuthParams(Map<String, String> params) {
        // Reads loginResult, which the auth callback assigns just before calling this.
        params.put("accessCode", loginResult.accessCode);
        params.put("authCode", loginResult.authCode);

        Client client = LoginContext.getInstance().getClient();
        String clientId = client.getClientId();
        params.put("clientId", clientId);
        String channel = client.getChannel();
        params.put("channel", channel);

        String packageName = App.packageName();
        params.put("packageName", packageName);
        String certMd5 = App.certMd5();
        params.put("appSign", certMd5);

        params.put("service", serviceCode);
        // The signature covers the same values put into the map, passed in this order: accessCode,
        // appSign, authCode, channel, clientId, packageName, service.
        String sign = Api.sign(loginResult.accessCode, certMd5, loginResult.authCode, channel, clientId, packageName,
                serviceCode);
        params.put("sign", sign);

        return params;
    }

}
