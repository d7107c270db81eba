/*
 * STAND-IN for the China Mobile one-key sign-in SDK's entry point (the carrier SDK can't be had here).
 * Not the vendor's code and no real carrier auth: it checks that it was given an app id and key, keeps a pre-login
 * ("scrip") per app id for two minutes, and hands out a fresh random token at login once a pre-login is held.
 * It shows no auth page: loginAuth reports the page as opened (200087) and then answers at once. Every answer goes
 * to the listener the caller passed, posted on the main thread as the SDK's callbacks are.
 * Codes: 103000 success (as the callers read it); 190001 app id or key missing; 190002 no valid pre-login.
 */
package com.cmic.gen.sdk.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginPageInListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GenAuthnHelper {

    public static final int CODE_SUCCESS = 103000;
    public static final int CODE_BAD_PARAMS = 190001;
    public static final int CODE_NO_PRE_LOGIN = 190002;
    public static final String CODE_PAGE_IN = "200087";
    public static final long SCRIP_LIFETIME_MS = 120_000L;

    private static GenAuthnHelper instance;

    public final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Long> scripExpiry = new HashMap<>();
    private GenLoginPageInListener pageInListener;
    private GenAuthThemeConfig themeConfig;
    private boolean authPageShown;

    private GenAuthnHelper(Context context) {
        this.context = context;
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper(context != null ? context.getApplicationContext() : null);
        }
        return instance;
    }

    public void setPageInListener(GenLoginPageInListener listener) {
        this.pageInListener = listener;
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
        this.themeConfig = config;
    }

    /** Pre-login: with an app id and key, a scrip for that app id is held for two minutes. */
    public void getPhoneInfo(final String appId, final String appKey, final GenTokenListener listener, final int requestCode) {
        main.post(() -> {
            JSONObject json;
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                json = result(CODE_BAD_PARAMS, "app id or key missing");
            } else {
                synchronized (scripExpiry) {
                    scripExpiry.put(appId, System.currentTimeMillis() + SCRIP_LIFETIME_MS);
                }
                json = result(CODE_SUCCESS, "success");
                put(json, "scripExpiresIn", SCRIP_LIFETIME_MS);
            }
            listener.onGetTokenComplete(requestCode, json);
        });
    }

    /** Login: uses up the app id's pre-login and answers a new token; the auth page counts as opened first. */
    public void loginAuth(final String appId, final String appKey, final GenTokenListener listener, final int requestCode) {
        main.post(() -> {
            JSONObject json;
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                json = result(CODE_BAD_PARAMS, "app id or key missing");
            } else if (!takeScrip(appId)) {
                json = result(CODE_NO_PRE_LOGIN, "no valid pre-login");
            } else {
                authPageShown = true;
                if (pageInListener != null) {
                    JSONObject pageIn = result(Integer.parseInt(CODE_PAGE_IN), "auth page shown");
                    pageInListener.onLoginPageInComplete(CODE_PAGE_IN, pageIn);
                }
                json = result(CODE_SUCCESS, "success");
                put(json, "token", UUID.randomUUID().toString().replace("-", ""));
                put(json, "tokenExpiresIn", 120);
                put(json, "traceId", UUID.randomUUID().toString());
            }
            listener.onGetTokenComplete(requestCode, json);
        });
    }

    public void quitAuthActivity() {
        authPageShown = false;
    }

    private boolean takeScrip(String appId) {
        synchronized (scripExpiry) {
            Long expiry = scripExpiry.remove(appId);
            return expiry != null && expiry > System.currentTimeMillis();
        }
    }

    private static JSONObject result(int code, String desc) {
        JSONObject json = new JSONObject();
        put(json, "resultCode", code);
        put(json, "desc", desc);
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
