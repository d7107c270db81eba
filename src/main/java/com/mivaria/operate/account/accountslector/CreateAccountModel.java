/*
 * Parses the reply to an account-creation request: it counts as successful when the body's code
 * matches 0 and result is not empty, and parse then stores the account field.
 */
package com.mivaria.operate.account.accountslector;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class CreateAccountModel implements ResponseModel {
    public String account;

    public String getAccount() {
        return account;
    }

    @Override
    public boolean isSuccess(int responseCode, JSONObject jsonBody) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(jsonBody);
    }

    @Override
    public void parse(JSONObject jsonObject) {
        // optString is used, so a missing account key yields an empty string instead of throwing.
        account = jsonObject.optString("account");
    }
}
