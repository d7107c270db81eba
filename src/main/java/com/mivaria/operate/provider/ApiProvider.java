package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.persist.PublicSetting;

/**
 * Where the SDK's server APIs live. Every URL is built from two settings that
 * {@code ServerApiEnv.loadExternalProperties} puts into PublicSetting from
 * {@code <external files dir>/sdk_ext.properties}: {@code sdk_api_domain} (an origin such as
 * {@code http://127.0.0.1:8080}) and {@code sdk_api_version} (such as {@code 1.0}). Without them
 * the built-in domain and version stand. The shapes:
 * <pre>
 * baseUrl       {domain}                                  ("/" + "stk/pc/v1.0/conf-tok" etc. are appended)
 * API_PREFIX    {domain}/stk/pc/v{version}/               (conf, beside conf-tok and conf-enableUri)
 * BASE_URL      {domain}/stk/sdk/v{version}/              (as dll/WebEnginePreHook builds tool-gameFeature)
 * apiBase       same as BASE_URL                          (dll-check, tool-conf)
 * buildApi(m,n) {domain}/player/{m}/sdk/v{version}/{n}    (as im's player/group/sdk/v2.0/group-auth)
 * </pre>
 * Several classes copy these values into static finals when they load, so {@link #init()} must
 * run before any of them is touched; Initializer.start calls it right after the properties load.
 */
public class ApiProvider {

    public static final String KEY_API_DOMAIN = "sdk_api_domain";
    public static final String KEY_API_VERSION = "sdk_api_version";
    public static final String KEY_API_ENV = "sdk_api_env";

    public static final String DEFAULT_DOMAIN = "https://api.gamesdk.example";
    public static final String DEFAULT_VERSION = "1.0";

    /**
     * Values of sdk_api_env, by name. Anything else counts as online.
     */
    public static final String[] ENVIRONMENTS = {"online", "ot", "test", "develop"};

    /**
     * apply rewrites these fields, but classes that copied them into static finals keep the values
     * from before.
     */
    public static String domain;
    public static String apiVersion;
    public static String baseUrl;
    public static String BASE_URL;
    public static String API_PREFIX;
    public static String apiBase;

    static {
        // The settings when a context is already known, else the defaults.
        init();
    }

    /**
     * Reads the domain and version from PublicSetting and rebuilds every base.
     */
    public static void init() {
        apply(PublicSetting.get(KEY_API_DOMAIN, DEFAULT_DOMAIN),
                PublicSetting.get(KEY_API_VERSION, DEFAULT_VERSION));
    }

    /**
     * Empty values fall back to the defaults; trailing slashes of the domain are dropped, so
     * "http://127.0.0.1:8080/" and "http://127.0.0.1:8080" give the same URLs.
     */
    public static void apply(String domainValue, String versionValue) {
        String d = TextUtils.isEmpty(domainValue) ? DEFAULT_DOMAIN : domainValue.trim();
        while (d.endsWith("/")) {
            d = d.substring(0, d.length() - 1);
        }
        domain = d;
        apiVersion = TextUtils.isEmpty(versionValue) ? DEFAULT_VERSION : versionValue.trim();
        // baseUrl has no trailing slash, so callers append "/" themselves.
        baseUrl = domain;
        API_PREFIX = baseUrl + "/stk/pc/v" + apiVersion + "/";
        BASE_URL = baseUrl + "/stk/sdk/v" + apiVersion + "/";
        apiBase = BASE_URL;
    }

    /**
     * @param module the service module, e.g. "passport" or "info"
     * @param name   the API name, e.g. "client-login"
     */
    public static String buildApi(String module, String name) {
        return baseUrl + "/player/" + module + "/sdk/v" + apiVersion + "/" + name;
    }

    /**
     * The same URL as {@link #buildApi}, built from the values current at the call.
     */
    public static String getApi(String module, String name) {
        return buildApi(module, name);
    }

    /**
     * A URL on one of the code's own fixed hosts (the anti-addiction heartbeat, the IM servers), moved to the origin
     * that the sdk_api_domain setting names, its path and query kept; without that setting, the URL as it is.
     */
    public static String onSettingDomain(String url) {
        // This reads the setting at each call rather than domain, so with no setting the URL stays
        // on its own host, not the default domain.
        String setting = PublicSetting.get(KEY_API_DOMAIN, "");
        return TextUtils.isEmpty(setting) ? url : url.replaceFirst("^\\w+://[^/]+", setting.trim().replaceAll("/+$", ""));
    }

    /**
     * The sdk_api_env setting: 0 online (default), 1 ot, 2 test, 3 develop.
     */
    public static int env() {
        return PublicSetting.get(KEY_API_ENV, 0);
    }

    /**
     * The name of {@link #env()}.
     */
    public static String environment() {
        int env = env();
        // Negative values and values past the table end both read as "online".
        return env > 0 && env < ENVIRONMENTS.length ? ENVIRONMENTS[env] : ENVIRONMENTS[0];
    }
}
