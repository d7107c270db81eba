/*
 * Holds a platform user's nickname, avatar, phone number and masked phone number, filled from a
 * server JSON response through the ResponseModel pair. isSuccess decides whether the response
 * counts as successful, then parse copies the fields out of the object it is given.
 */
package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Description  ：平台用户信息
 */
public class PlatformUserInfoEntity implements Serializable, ResponseModel {
    // 用户昵称
    private String mNick = "";
    // 头像
    private String mAvatar = "";
    // 手机号
    private String mMobile = "";
    // 隐私化手机号
    private String mEncryptMobile = "";

    public String getAvatar() {
        return mAvatar;
    }

    public String getEncryptMobile() {
        return mEncryptMobile;
    }


    public String getMobile() {
        return mMobile;
    }

    public String getNick() {
        return mNick;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // The int code argument is ignored. Success depends only on the JSONLint chain of same(0,
        // "code") and notEmpty("result") run against json.
        JSONLint jsonLint = new JSONLint();
        return jsonLint.same(0, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // optString yields an empty string for an absent key, so missing keys leave empty values
        // rather than nulls.
        mNick = json.optString("nick");
        mAvatar = json.optString("avatar");
        mMobile = json.optString("mobile");
        mEncryptMobile = json.optString("mobile_encrypt");
    }
}
