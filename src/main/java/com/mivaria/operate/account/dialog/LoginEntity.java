/*
 * Response model for login calls. isSuccess requires code 0 and a non-empty result; parse then
 * reads the register flag, uid and token.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONObject;

public class LoginEntity implements Serializable, ResponseModel {

    private boolean mRegister;

    private String mUid = "";

    private String mToken = "";

    public String getToken() {
        return mToken;
    }

    public String getUid() {
        return mUid;
    }

    public boolean isRegister() {
        return mRegister;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Only the integer 1 counts as a new registration; a missing key reads as 0 and gives
        // false.
        mRegister = json.optInt("register") == 1;
        mUid = json.optString("uid");
        mToken = json.optString("token");
    }

    public void setToken(String token) {
        mToken = token;
    }
}
