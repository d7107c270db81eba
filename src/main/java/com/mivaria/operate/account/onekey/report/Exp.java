/*
 * Builds a JSON record of custom fields plus fixed sdk, app and device sections. Callers chain the
 * add and set methods, then call build, which writes the fixed sections into the same params and
 * returns {"ts": now, "kv": params}. Nothing here sends the record.
 */
package com.mivaria.operate.account.onekey.report;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.security.Hex;

import org.json.JSONException;
import org.json.JSONObject;

public class Exp {

    /**
     * 预取号
     */
    public static final String preLogin = "pre_login";

    /**
     * 检测手机号
     */
    public static final String checkPhone = "check_phone";

    /**
     * 第三方登录
     */
    public static final String thirdLogin = "3rd_login";

    /**
     * 崩溃
     */
    public static final String crash = "crash";

    public final JSONObject params = new JSONObject();

    public static String getCarrierType() {
        // Looks up the lowercased name of the current MNC enum in MNC.MajorTypes, falling back to
        // "unknown" when there is no entry.
        String val = MNC.current().name().toLowerCase();
        return MNC.MajorTypes.opt(val, "unknown");
    }

    /**
     * 添加自定义字段
     */
    public Exp addString(String key, String val) {
        // Uses the same filter as Event.putParam: empty keys and null values are skipped.
        if (!TextUtils.isEmpty(key) && val != null) {
            try {
                params.put(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * 添加自定义字段
     */
    public Exp addValue(String key, Object val) {
        try {
            // null is stored as an empty string rather than left out.
            if (val == null) {
                params.put(key, "");
            } else if (val instanceof JSONObject) {
                params.put(key, val);
            } else if (val instanceof String) {
                // Strings are parsed as JSON objects. "{\"a\":1}" is stored as a nested object,
                // while "abc" fails to parse and the catch stores it as the plain string "abc".
                params.put(key, new JSONObject(String.valueOf(val)));
            } else {
                // Numbers, booleans and other objects are stored as their String.valueOf text.
                params.put(key, String.valueOf(val));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                params.put(key, String.valueOf(val));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return this;
    }

    /**
     * 标识场景类型
     */
    public Exp setSubject(String val) {
        return addString("subject", val);
    }

    /**
     * 设置第三方信息
     */
    public Exp setThirdPartyInfo(String name, String version, String mnc, String appId) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name).put("version", version).put("appId", appId);
            // mnc_prev holds the hex encoding of the mnc string's bytes in the platform default
            // charset, next to the carrier type that MNC.mnType derives from the same string.
            json.put("carrier", MNC.mnType(mnc)).put("mnc_prev", String.valueOf(Hex.encodeHex(mnc.getBytes())));
            params.put("p3rdInfo", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 设置结果
     */
    public Exp setResult(AlResult<?> result) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", result.code()).put("success", result.success());
            // data is turned into a string, so a null payload becomes the text "null"; a
            // JSONException leaves result unset.
            json.put("message", result.message()).put("data", String.valueOf(result.data()));
            params.put("result", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 构建JSON
     */
    public JSONObject build() {
        // Package info is read on each build, for the host app's own package.
        PackageInfo pi = App.packageInfo(AlContext.appContext().getPackageName());
        try {
            JSONObject json = new JSONObject();
            json.put("versionName", "2.9.0").put("versionCode", 100);
            // build writes sdk, app and device into params itself, so each call rewrites these
            // three keys with current values.
            params.put("sdk", json);
            json = new JSONObject();
            json.put("clientId", LoginContext.getInstance().getClientId()).put("pkgName", pi.packageName);
            json.put("versionName", pi.versionName).put("versionCode", pi.versionCode);
            params.put("app", json);
            json = new JSONObject();
            json.put("platform", "Android").put("model", Device.Model).put("version", Device.SystemVersion);
            // mnc_now hex-encodes the current MNC value the same way setThirdPartyInfo encodes
            // mnc_prev.
            json.put("apiLevel", Device.SDK_INT).put("carrier", getCarrierType()).put("mnc_now", String.valueOf(Hex.encodeHex(MNC.value().getBytes())));
            params.put("device", json);
            return new JSONObject().put("ts", System.currentTimeMillis()).put("kv", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException an empty object is returned instead of a partial record.
        return new JSONObject();
    }

}
