/*
 * A chainable map of string parameters. put and putAll write into the params map, and getParams
 * returns that same map, not a copy.
 */
package com.mivaria.operate.account.onekey.api;

import java.util.HashMap;
import java.util.Map;

public class LoginModel {
    public final Map<String, String> params = new HashMap<>();

    public LoginModel put(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    public LoginModel putAll(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
