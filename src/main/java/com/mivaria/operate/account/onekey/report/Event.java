/*
 * Collects string key-value pairs for a one-key login trace, tagged with traceKey "onekey", and
 * sends them through EventReport.send when report is called. Call markStart before the timed work
 * and report after it; report wraps the params together with the elapsed time.
 */
package com.mivaria.operate.account.onekey.report;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    /**
     * 预取号
     */
    public static final String preLogin = "pre_login";

    /**
     * 登录
     */
    public static final String login = "login";

    public final JSONObject params = new JSONObject();
    public long startTime;

    public Event() {
        putParam("traceKey", "onekey");
    }

    public Event setAction(String action) {
        return putParam("action", action);
    }

    public Event markStart() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public void report() {
        try {
            JSONObject json = new JSONObject();
            // tc is the elapsed milliseconds since markStart. If markStart was never called,
            // startTime is 0, so tc becomes the current epoch time.
            json.put("tc", String.valueOf(System.currentTimeMillis() - startTime));
            json.put("kv", params);
            EventReport.send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Event setThirdParty(String p3rdName, String mnType, String appId) {
        return putParam("p3rdName", p3rdName)
                .putParam("mnType", mnType)
                .putParam("appId", appId);
    }

    public Event putParam(String key, String val) {
        // Empty keys and null values are dropped without error; an empty-string value is still
        // stored.
        if (!TextUtils.isEmpty(key) && val != null) {
            try {
                params.put(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

}
