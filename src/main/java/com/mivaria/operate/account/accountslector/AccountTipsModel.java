/*
 * Holds the tips shown on entering the account centre, parsed from a network response into the
 * content text and the first button's name. Both fields start as empty strings, and optString
 * never returns null. The getters therefore never return null.
 */
package com.mivaria.operate.account.accountslector;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 进入账号中心-提示信息
 */
public class AccountTipsModel implements Serializable, ResponseModel {

    private String mContent;
    private String mBtnText;

    public AccountTipsModel() {
        this.mContent = "";
        this.mBtnText = "";
    }

    public String getBtnText() {
        return mBtnText;
    }

    public String getContent() {
        return mContent;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // Accepts the response only when JSONLint finds "code" equal to 0 and "result" not empty.
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        JSONArray btnJsonArrays = json.optJSONArray("buttons");
        if (btnJsonArrays != null) {
            // Only the first button is read. A missing array or a missing first object keeps the
            // earlier button text.
            JSONObject btnJsonObject = btnJsonArrays.optJSONObject(0);
            if (btnJsonObject != null) {
                this.mBtnText = btnJsonObject.optString("name");
            }
        }
        this.mContent = json.optString("content");
    }
}
