/*
 * STAND-IN for the China Telecom one-key sign-in SDK's entry point (the carrier SDK can't be had here).
 * Not the vendor's code and no real carrier auth: after init with an app key and secret, a pre-login hands out a
 * random access code valid for ten minutes; opening the auth page uses that access code up and answers at once with
 * it and a fresh random auth code (no page is shown). Answers are JSON texts {"result", "msg", "data"} given to the
 * listener the caller passed, posted on the main thread.
 * Codes: 0 success; -7001 not initialised (no app key or secret); -7002 no valid pre-login.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtSetting;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class CtAuth {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_NOT_INIT = -7001;
    public static final int CODE_NO_PRE_LOGIN = -7002;
    public static final long ACCESS_CODE_LIFETIME_MS = 600_000L;

    private static final CtAuth INSTANCE = new CtAuth();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String appKey;
    private String appSecret;
    private boolean debug;
    private String accessCode;
    private long accessCodeExpiry;
    private boolean authPageShown;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appKey, String appSecret, boolean debug) {
        this.context = context;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.debug = debug;
    }

    public void requestPreLogin(final CtSetting setting, final ResultListener listener) {
        main.post(() -> {
            if (!isInitialised()) {
                listener.onResult(answer(CODE_NOT_INIT, "not initialised", null));
                return;
            }
            synchronized (this) {
                accessCode = UUID.randomUUID().toString().replace("-", "");
                accessCodeExpiry = System.currentTimeMillis() + ACCESS_CODE_LIFETIME_MS;
            }
            listener.onResult(answer(CODE_SUCCESS, "success", data(accessCode, null, accessCodeExpiry)));
        });
    }

    public void openAuthActivity(final Activity activity, final AuthPageConfig pageConfig, final AuthViewConfig viewConfig,
                                 final ResultListener listener) {
        main.post(() -> {
            if (!isInitialised()) {
                listener.onResult(answer(CODE_NOT_INIT, "not initialised", null));
                return;
            }
            String code;
            synchronized (this) {
                code = accessCodeExpiry > System.currentTimeMillis() ? accessCode : null;
                accessCode = null;
                accessCodeExpiry = 0;
            }
            if (code == null) {
                listener.onResult(answer(CODE_NO_PRE_LOGIN, "no valid pre-login", null));
                return;
            }
            authPageShown = true;
            String authCode = UUID.randomUUID().toString().replace("-", "");
            listener.onResult(answer(CODE_SUCCESS, "success", data(code, authCode, System.currentTimeMillis() + ACCESS_CODE_LIFETIME_MS)));
        });
    }

    public void finishAuthActivity() {
        authPageShown = false;
    }

    private boolean isInitialised() {
        return !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret);
    }

    private static JSONObject data(String accessCode, String authCode, long expiredTime) {
        JSONObject data = new JSONObject();
        try {
            data.put("accessCode", accessCode);
            if (authCode != null) {
                data.put("authCode", authCode);
            }
            data.put("expiredTime", expiredTime);
            data.put("operatorType", "CT");
        } catch (JSONException ignored) {
        }
        return data;
    }

    private static String answer(int code, String msg, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code);
            json.put("msg", msg);
            if (data != null) {
                json.put("data", data);
            }
            json.put("reqId", UUID.randomUUID().toString());
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
