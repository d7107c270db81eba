/*
 * Runs one-key login through the carrier SDK. initAndPreLogin checks the config, creates the
 * shared GenAuthnHelper and starts pre-login through CmPreLoginStatusProvider. startLogin makes
 * sure a valid pre-login status exists, then startAuth opens the SDK auth page and themes it
 * through activity lifecycle callbacks. When the SDK returns a token, the token and signed client
 * parameters go to LoginResultProvider.requestLogin. The auth page is then closed and the
 * pre-login status is reset. The fields authHelper, apiUrl and loginResult are filled at different
 * steps, so initAndPreLogin must run before startLogin.
 */
package com.mivaria.operate.account.onekey.cm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;
import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginPageInListener;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.cm.attr.CmUiAssemble;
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

import org.json.JSONObject;

public class CmLoginImpl implements LoginImpl {

    /**
     * This is the page-in code the SDK reports when the auth page opened; startAuth treats any
     * other page-in code as a login failure.
     */
    public static final String SUCCESS_PAGE_CODE = "200087";
    /**
     * Passed to loginAuth; the pre-login call in the provider uses 111 instead.
     */
    public static final int LOGIN_REQUEST_CODE = 110;

    public final String appId;
    public final String serviceName;
    public final CmPreLoginStatusProvider preLoginProvider;
    public final LoginResultProvider resultProvider;

    /**
     * Assigned only in initAndPreLogin, and later read by startAuth and applyTheme without a null
     * check.
     */
    public GenAuthnHelper authHelper;
    /**
     * Set in startLogin just before startAuth, then read in the token callback as the target of
     * requestLogin.
     */
    public String apiUrl;
    /**
     * Stored in the token callback before buildParams runs, because buildParams reads its token.
     */
    public CmLoginResult loginResult;

    public CmLoginImpl(String appId, String serviceName) {
        this.appId = appId;
        this.serviceName = serviceName;
        this.preLoginProvider = new CmPreLoginStatusProvider();
        // The carrier tag and SDK version string are fixed here; the app key is added later in
        // initAndPreLogin.
        this.resultProvider = new LoginResultProvider("cmcc", "5.9.6", serviceName);
    }

    @Override
    public String getName() {
        return appId;
    }

    @Override
    public boolean isInitialized() {
        // Returns true whether or not initAndPreLogin has run.
        return true;
    }

    @Override
    public void initAndPreLogin(ClientConfig config, OnResultListener listener) {
        // The id, key and API URL are all required; if any is missing, CONFIG_MISS is reported and
        // authHelper stays unset.
        if (TextUtils.isEmpty(config.cmId())
                || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            listener.onResult(StatusCode.CONFIG_MISS, Res.getString(Res.string("thee_login_error_config_miss")));
            return;
        }

        AlLog.v("****** CmUnion version: %s", "quick_login_android_5.9.6");
        authHelper = createAuthHelper();
        // The listener may be called at once when the provider already holds a valid, unexpired
        // status.
        preLoginProvider.preLoginWithConfig(serviceName, config, listener);
        resultProvider.setAppKey(config.cmId());
    }

    @Override
    public void fetchPreLoginStatus(final OnResultListener listener) {
        // Forwards the provider's code and message; when a cached status is used, the code is
        // AlResult.OK.
        preLoginProvider.preLoginAsync(new AlListener<CmPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CmPreLoginStatus> result) {
                listener.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return preLoginProvider.toPreLoginStatus();
    }

    @Override
    public void startLogin(final Activity activity, final ClientConfig config, final LoginUiModel model, final OnLoginFinishedListener listener) {
        // Pre-login is checked again before every login, so an expired status is refreshed before
        // the auth page opens; a failure goes to the listener passed in here.
        preLoginProvider.preLoginAsync(new AlListener<CmPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CmPreLoginStatus> result) {
                if (result.success()) {
                    CmLoginImpl.this.apiUrl = config.cmApi();
                    startAuth(activity, config.cmId(), config.cmKey(), model);
                } else {
                    LoginContext.notifyLoginFailed(listener, result.code(), result.message());
                }
            }
        });
    }

    /**
     * The failure and result listener comes from LoginContext, not from the startLogin argument,
     * so both must refer to the same listener for callbacks to reach the caller.
     */
    public final void startAuth(final Activity activity, String id, String key, final LoginUiModel model) {
        final OnLoginFinishedListener listener = LoginContext.getInstance().getLoginFinishedListener();
        authHelper.setPageInListener(new GenLoginPageInListener() {
            @Override
            public void onLoginPageInComplete(String code, JSONObject result) {
                AlLog.d("====== CmUnion activity start result: %s(%s)", code, SUCCESS_PAGE_CODE);
                if (!code.equals(SUCCESS_PAGE_CODE)) {
                    // A code other than 200087 means the page did not open; the numeric code and
                    // the raw JSON text are reported as the failure.
                    LoginContext.notifyLoginFailed(listener, Integer.parseInt(code), String.valueOf(result));
                }
            }
        });

        AlLog.d("====== CmUnion use 3rd service...");
        MNC.showP3rdAndMNC(Res.string("thee_login_3rd_cm"));

        // Registered before loginAuth so that the creation of the auth activity is already
        // observed.
        registerThemeCallback(activity, model);
        authHelper.loginAuth(id, key, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int i, JSONObject result) {
                // parse maps the code through CmIdProvider, so isSuccess is true only for a raw
                // 103000; a missing resultCode becomes 3 and fails.
                CmLoginResult loginResult = CmLoginResult.parse(result);
                AlLog.d("====== CmUnion callback: %s", loginResult.isSuccess());
                AlLog.v("****** CmUnion callback: %s, %s", i, loginResult.resultCode);
                if (loginResult.isSuccess()) {
                    CmLoginImpl.this.loginResult = loginResult;
                    // The parameters go into a new HashMap built from the model's map; buildParams
                    // then adds the token and client fields to that copy.
                    resultProvider.requestLogin(apiUrl,
                            buildParams(
                                    new HashMap<String, String>(model.getParams())
                            ),
                            listener);
                } else {
                    LoginContext.notifyLoginFailed(listener, loginResult.resultCode, loginResult.resultDesc);
                }

                // Runs after both branches, so the auth page is closed whether requestLogin
                // started or a failure was reported.
                authHelper.quitAuthActivity();
                // 退出授权页后重置预登录状态，重新预登录
                CmLoginImpl.this.preLoginProvider.resetToken();
            }
        }, LOGIN_REQUEST_CODE);
    }

    @SuppressLint("NewApi")
    public final void registerThemeCallback(final Activity parent, final LoginUiModel model) {
        // The callback is registered on the Application, so it sees every activity; applyTheme
        // filters by class name.
        Application application = parent.getApplication();
        // 授权页创建或恢复时更新其主题
        application.registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                AlLog.v("---- onActivityPreCreated  ----");
                applyTheme(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AlLog.v("++++ onActivityCreated  ++++");
                applyTheme(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (isAuthActivity(activity)) {
                    applyTheme(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Application application = activity.getApplication();
                application.unregisterActivityLifecycleCallbacks(this);
            }

            public final void applyTheme(Activity activity) {
                if (!isAuthActivity(activity)) {
                    return;
                }

                // A new CmUiAssemble is configured from the model on every call, and its built
                // config replaces the helper's current theme.
                CmUiAssemble assemble = new CmUiAssemble();
                assemble.configure(model);

                GenAuthThemeConfig.Builder builder = assemble.applyActivityLayout(activity, model);
                authHelper.setAuthThemeConfig(builder.build());
            }

            public final boolean isAuthActivity(Activity authActivity) {
                // Matches the SDK auth activity by exact class name.
                return authActivity.getClass().getName().equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
            }
        });
    }

    public static GenAuthnHelper createAuthHelper() {
        // Uses the application context; the provider calls this same factory for getPhoneInfo.
        return GenAuthnHelper.getInstance(AlContext.appContext());
    }

    /**
     * Changes and returns src, overwriting any same-named keys from the model. The sign is
     * computed over token, appSign, channel, clientId, packageName and service, in that order.
     */
    public final Map<String, String> buildParams(Map<String, String> src) {
        src.put("accessToken", loginResult.token);

        Client client = LoginContext.getInstance().getClient();
        String clientId = client.getClientId();
        src.put("clientId", clientId);
        String channel = client.getChannel();
        src.put("channel", channel);
        String packageName = App.packageName();
        src.put("packageName", packageName);
        String appSign = App.certMd5();
        src.put("appSign", appSign);
        src.put("service", serviceName);

        // sign
        String sign = Api.sign(loginResult.token, appSign, channel, clientId, packageName, serviceName);
        src.put("sign", sign);

        return src;
    }

}
