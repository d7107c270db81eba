/*
 * Parses the JSON string from the SDK's auth callback into a result code, message and the data
 * codes CtLoginImpl uses to build the login request. isSuccess is true only when the response
 * carries result 0.
 */
package com.mivaria.operate.account.onekey.ct;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天翼登录业务结果
 */
class CtLoginResult {
    int resultCode;
    String message;
    String accessCode;
    String authCode;
    String expiredTime;
    String operatorType;
    String reqId;

    public static CtLoginResult parse(String responseString) {
        CtLoginResult result = new CtLoginResult();
        // The 80101 default stays when the input is empty, when the JSON has no result field, or
        // when parsing fails before reading it, so such responses count as failures.
        result.resultCode = 80101;
        if (TextUtils.isEmpty(responseString)) {
            return result;
        }

        try {
            JSONObject object = new JSONObject(responseString);
            result.resultCode = object.optInt("result", 80101);
            result.message = object.optString("msg", "");
            result.reqId = object.optString("reqId");

            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                result.accessCode = data.optString("accessCode", "");
                result.authCode = data.optString("authCode", "");
                result.expiredTime = data.optString("expiredTime", "");
                result.operatorType = data.optString("operatorType", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return resultCode == 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CtLoginResult{");
        sb.append("code=").append(resultCode);
        sb.append(", message='").append(message).append('\'');
        // The access code is printed under the label accessToken.
        sb.append(", accessToken='").append(accessCode).append('\'');
        sb.append(", authCode='").append(authCode).append('\'');
        sb.append(", expiredTime='").append(expiredTime).append('\'');
        sb.append(", operatorType='").append(operatorType).append('\'');
        sb.append(", reqId='").append(reqId).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
