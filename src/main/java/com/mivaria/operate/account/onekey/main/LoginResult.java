package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The one-key service's answer to a carrier login: {"code":0,"result":{"phone","token","operator","cached"}}.
 * phone is the number the carrier vouched for, token the service's login token, and cached (1) tells that the number
 * was already known to the service.
 */
public class LoginResult implements ResponseModel {
    public String phoneNumber = "";
    public String token = "";
    public String operator = "";
    public boolean cachedPhone;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getToken() {
        return token;
    }

    public String getOperator() {
        return operator;
    }

    public boolean isCachedPhone() {
        return cachedPhone;
    }

    @Override
    public boolean isSuccess(int http, JSONObject json) {
        // Success needs code 0 and a non-empty "result"; anything else is a failure.
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // optString answers "" for a missing key, so the fields are never null.
        phoneNumber = json.optString("phone");
        token = json.optString("token");
        operator = json.optString("operator");
        // A missing "cached", or any value other than 1, means not cached.
        cachedPhone = json.optInt("cached") == 1;
    }
}
