/*
 * Parses the JSON from the SDK token callback into a login result, normalising the code through
 * CmIdProvider. CmLoginImpl reads isSuccess, resultCode, resultDesc and token from it.
 */
package com.mivaria.operate.account.onekey.cm;

import org.json.JSONObject;

/** 移动登录 */
public class CmLoginResult {

    /**
     * Compared in isAuthorized against the mapped code; CmIdProvider passes these codes through
     * unchanged.
     */
    public static final int SUCCESS_CODE_102101 = 102101;
    public static final int SUCCESS_CODE_102102 = 102102;
    public static final int DEFAULT_EXPIRES_SECONDS = 120;

    public int resultCode;
    public String resultDesc; // 成功或错误的描述
    public String authType;
    public String authTypeDes;
    public String token;
    public String traceId;
    public long expiredAt;

    public static CmLoginResult parse(JSONObject src) {
        CmLoginResult result = new CmLoginResult();
        // A missing resultCode and a raw 0 both end as 3, so neither counts as success.
        result.resultCode = CmIdProvider.mapResultCode(
                                src.optInt("resultCode", 3),
                                3
                            );
        result.resultDesc = src.optString("desc", "");
        result.authType = src.optString("authType");
        result.authTypeDes = src.optString("authTypeDes");
        result.token = src.optString("token");
        result.traceId = src.optString("traceId");
        // If a key named "0" is present, its value replaces the authType read above.
        result.authType = src.optString("0", result.authType);
        // tokenExpiresIn is taken as seconds. With no value, expiredAt is now plus 120 × 1000 =
        // 120000 ms.
        result.expiredAt = System.currentTimeMillis() + src.optLong("tokenExpiresIn", DEFAULT_EXPIRES_SECONDS) * 1000;

        return result;
    }

    public boolean isSuccess() {
        return resultCode == 0;
    }

    public boolean isAuthorized() {
        return resultCode == SUCCESS_CODE_102102 || resultCode == SUCCESS_CODE_102101;
    }

    @Override
    public String toString() {
        return "CmPreLoginStatus{"
                + "resultCode=" + resultCode
                + ", resultDesc='" + resultDesc
                + "', authType='" + authType
                + "', authTypeDes='" + authTypeDes
                + "', token='" + token
                + "', traceId='" + traceId
                + "', expiredAt=" + expiredAt
                + '}';
    }

}
