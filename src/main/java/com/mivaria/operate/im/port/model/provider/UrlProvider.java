/*
 * Holds the mutable base URL for the IM server's HTTP calls and builds endpoint URLs from it.
 * switchEnvironment picks the base, and ImProvider.init may then replace it with a configured
 * domain.
 */
package com.mivaria.operate.im.port.model.provider;

import com.mivaria.operate.im.port.api.Env;

public class UrlProvider {
    public static String baseUrl;
    public static final String TEST_URL = "http://staging.example/redirect/goim/dev";
    public static final String DEV_URL = "http://staging.example/redirect/goim/dev";
    public static final String PRODUCTION_URL = "https://service.example";

    static {
        baseUrl = DEV_URL;
    }


    /**
     * Each getter builds its URL from the current baseUrl on every call, so later changes by
     * switchEnvironment or init are picked up.
     */
    public static String getNodesUrl() {
        return baseUrl + "/v1/connector/nodes";
    }

    public static String getReportUrl() {
        return baseUrl + "/v1/report";
    }

    public static String getSyncUrl() {
        return baseUrl + "/v1/sync";
    }

    /**
     * TEST selects DEV_URL; ONLINE, any other value and null all select PRODUCTION_URL.
     */
    public static void switchEnvironment(Env env) {
        if (env == Env.TEST) {
            UrlProvider.baseUrl = DEV_URL;
        } else if (env == Env.ONLINE) {
            UrlProvider.baseUrl = PRODUCTION_URL;
        } else {
            UrlProvider.baseUrl = PRODUCTION_URL;
        }

    }
}
