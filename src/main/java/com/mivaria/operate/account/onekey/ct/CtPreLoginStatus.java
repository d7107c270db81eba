/*
 * Holds the parsed result of an SDK pre-login: result code, message, access code and its expiry
 * time. A status is valid only with result 0 and an expiry still ahead of the clock. A fresh
 * instance has code 80104 and is therefore invalid.
 */
package com.mivaria.operate.account.onekey.ct;

import android.text.TextUtils;

import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * 天翼预登录业务结果
 */
class CtPreLoginStatus {
    String accessCode;
    long expiredTime;
    String operatorType;

    int resultCode = 80104;
    String message;

    public static CtPreLoginStatus parse(String responseString) {
        CtPreLoginStatus status = new CtPreLoginStatus();
        if (TextUtils.isEmpty(responseString)) {
            return status;
        }

        try {
            JSONObject object = new JSONObject(responseString);
            status.resultCode = object.optInt("result", 80104);
            status.message = object.optString("msg", "");
            // For -10008 the server message is replaced with the local over-limit text.
            if (status.resultCode == -10008) {
                status.message = Res.getString(Res.string("thee_login_error_over_limit"));
            }

            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                status.accessCode = data.optString("accessCode");
                status.expiredTime = data.optLong("expiredTime");
                status.operatorType = data.optString("operatorType");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return status;
    }

    public String getMessage() {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        // An empty message with the 80104 default falls back to the not-pre-logged-in text.
        if (resultCode == 80104) {
            return Res.getString(Res.string("ct_account_error_not_pre_login"));
        }

        return "Unknown error";
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CtPreLoginStatus{");
        sb.append("code=").append(resultCode);
        sb.append(", message='").append(message).append('\'');
        sb.append(", accessCode='").append(accessCode).append('\'');
        sb.append(", expiredTime=").append(expiredTime);
        sb.append('}');
        return sb.toString();
    }

    public boolean isValid() {
        // expiredTime is compared with currentTimeMillis, so it is read as epoch milliseconds. A
        // missing value parses as 0 and makes the status invalid.
        return resultCode == 0 && System.currentTimeMillis() < expiredTime;
    }
}
