/*
 * Carries the account name and token of a login, either set through the constructor or parsed from
 * a server JSON object after isSuccess accepts the response.
 */
package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Description  ：用户登陆的信息
 */
public class UserInfoEntity implements Serializable, ResponseModel {

    private String mAccount = "";
    private String mToken = "";

    public UserInfoEntity(String account, String token) {
        this.mAccount = account;
        this.mToken = token;
    }

    public UserInfoEntity() {

    }

    public String getAccount() {
        return mAccount;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // As in the platform user entity, the code argument is unused and only the JSONLint chain
        // decides.
        JSONLint jsonLint = new JSONLint();
        return jsonLint.same(0, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        mAccount = json.optString("account");
        mToken = json.optString("token");
    }
}
