/*
 * Keeps the IM module's process-wide settings in static fields. init copies an Options snapshot
 * into them: the context, app credentials, user id, token and client id. It also picks the server
 * environment and base URL and initializes AlContext logging. Other classes read the values
 * through the static getters. The setters change them at runtime, as IMWorker.saveSession does
 * after a client-id or uid broadcast. The single IMWorker instance lives here too, so callers in
 * the process share one worker and one session.
 */
package com.mivaria.operate.im.port.model.provider;

import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.im.port.model.remote.IMWorker;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

public class ImProvider {

    public static Context context;
    public static final String EMPTY = "";
    public static String appId = EMPTY;
    public static String appSecret = EMPTY;
    public static String uid = EMPTY;
    public static String token = EMPTY;
    public static String clientId = EMPTY;

    public static String serverEnv = EMPTY;

    public static String sessionUid = EMPTY;
    /**
     * Created once when the class loads; getWorker returns this same instance.
     */
    public static final IMWorker worker = new IMWorker();

    static {
        // Runs once at class load, so logging is configured before init or any getter is first
        // used.
        AlContext.initLog("OPERATE", "debug");
    }

    /**
     * options must be non-null because the extract helpers dereference it. Values are copied as
     * they are: appId and appSecret stay null unless they were set on Options, while uid, token
     * and clientId default to empty.
     */
    public static void init(final Options options) {
        // Logging the whole options object is acceptable here because Options.toString masks the
        // secret and the token.
        AlLog.v("init im with options: %s", options);
        AlContext.init(new AlContext.Options(Options.extractContext(options))
                .debuggable(Options.isDebuggable(options))
                .sdkBuildType("debug"));
        appId = Options.extractAppId(options);
        appSecret = Options.extractAppSecret(options);
        uid = Options.extractUid(options);
        token = Options.extractToken(options);
        clientId = Options.extractClientId(options);

        // A null or empty env selects ONLINE. Any other text must match an Env constant name
        // exactly, or Env.valueOf throws IllegalArgumentException and init ends before the base
        // URL and context are assigned.
        UrlProvider.switchEnvironment(TextUtils.isEmpty(options.getEnv())
                ? Env.ONLINE : Env.valueOf(options.getEnv()));
        // with sdk_api_domain set, the IM server's HTTP calls go to that origin (the nodes answer names the TCP address)
        UrlProvider.baseUrl = ApiProvider.onSettingDomain(UrlProvider.baseUrl);

        context = Options.extractContext(options);
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static String getClientId() {
        // Turns null into empty, so this getter never returns null, unlike getAppId or getUid.
        if (TextUtils.isEmpty(clientId)) {
            clientId = "";
        }
        return clientId;
    }

    public static String getSessionUid() {
        return sessionUid;
    }

    public static String getServerEnv() {
        if (TextUtils.isEmpty(serverEnv)) {
            serverEnv = "";
        }
        return serverEnv;
    }

    public static String getToken() {
        return token;
    }

    public static String getUid() {
        return uid;
    }

    public static IMWorker getWorker() {
        return worker;
    }

    /**
     * True only when a context is set and appId, appSecret and clientId are all null or empty;
     * with no context the result is false even if nothing is configured.
     */
    public static boolean isUnconfigured() {
        return context != null
                && (TextUtils.isEmpty(appSecret)
                && TextUtils.isEmpty(appId))
                && (TextUtils.isEmpty(clientId));
    }

    public static void setSessionUid(String sessionUid) {
        ImProvider.sessionUid = sessionUid;
    }

    public static void setServerEnv(String serverEnv) {
        ImProvider.serverEnv = serverEnv;
    }

    public static void setContext(Context context) {
        ImProvider.context = context;
    }

    public static void setUidAndToken(String uid, String token) {
        ImProvider.uid = uid;
        ImProvider.token = token;
    }

    public static void setClientId(String clientId) {
        ImProvider.clientId = clientId;
    }

    /**
     * Integer division truncates, so 1999 ms gives 1 second.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Builder-style settings whose setters return this for chaining. They are filled by app code
     * or from stored preferences by ServiceHelper.loadOptions, then passed to init.
     */
    public static class Options {

        public boolean debuggable = false;
        public String appId;
        public String appSecret;
        public String uid = EMPTY;
        public String token = EMPTY;
        public String clientId = EMPTY;
        public String env;
        public final Context context;

        /**
         * ctx must be non-null; only its application context is kept, so an Activity passed in is
         * not retained.
         */
        public Options(Context ctx) {
            this.context = ctx.getApplicationContext();
        }

        public boolean isDebuggable() {
            return debuggable;
        }

        public Options setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Options setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Options setUidAndToken(String uid, String token) {
            this.uid = uid;
            this.token = token;
            return this;
        }

        public Options setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Options setEnv(String env) {
            this.env = env;
            return this;
        }

        public Context getContext() {
            return context;
        }

        public String getEnv() {
            return env;
        }

        public String getAppId() {
            return appId;
        }

        public String getUid() {
            return uid;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getToken() {
            return token;
        }

        public String getClientId() {
            return clientId;
        }

        /**
         * uid, token and env are not checked. RemoteInitializer stops before starting a session
         * when this returns false.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(appId)
                    && !TextUtils.isEmpty(appSecret)
                    && !TextUtils.isEmpty(clientId);
        }

        // Secrets are masked; only whether they are set is shown
        @Override
        public String toString() {
            // clientId is not part of this text.
            return "Options{" +
                    "ctx=" + context +
                    ", appId='" + appId + '\'' +
                    ", appSecret='" + (TextUtils.isEmpty(appSecret) ? appSecret : "***") + '\'' +
                    ", uid='" + uid + '\'' +
                    ", token='" + (TextUtils.isEmpty(token) ? token : "***") + '\'' +
                    ", env='" + env + '\'' +
                    ", debuggable=" + debuggable +
                    '}';
        }

        /**
         * These static helpers read the fields directly, giving the same values as the instance
         * getters; init reads through them.
         */
        public static boolean isDebuggable(Options opt) {
            return opt.debuggable;
        }

        public static Context extractContext(Options opt) {
            return opt.context;
        }

        public static String extractAppId(Options opt) {
            return opt.appId;
        }

        public static String extractAppSecret(Options opt) {
            return opt.appSecret;
        }

        public static String extractUid(Options opt) {
            return opt.uid;
        }

        public static String extractToken(Options opt) {
            return opt.token;
        }

        public static String extractClientId(Options opt) {
            return opt.clientId;
        }
    }
}
