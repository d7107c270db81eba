/*
 * Holds the result of one getPhoneInfo pre-login call and decides whether it can still be reused.
 * parse builds it from SDK JSON, and the provider caches it until it expires or is reset.
 */
package com.mivaria.operate.account.onekey.cm;

import org.json.JSONObject;

class CmPreLoginStatus {

    public static final int DEFAULT_EXPIRES_MILLIS = 120_000;

    /**
     * This default means a freshly built status is never valid until it is parsed with a success
     * code.
     */
    public int resultCode = 80104;
    public String resultDesc;
    public String operatorType;
    public long expiredAt;
    public String traceId;

    public CmPreLoginStatus() {}

    /**
     * Valid only when the mapped code is 0 and the expiry time is still in the future.
     */
    public boolean isValid() {
        return resultCode == 0
                && expiredAt > System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "CmPreLoginStatus{"
                + "resultCode=" + resultCode
                + ", resultDesc='" + resultDesc
                + "', operatorType='" + operatorType
                + "', traceId='" + traceId
                + "', expiredAt=" + expiredAt
                + '}';
    }

    public static CmPreLoginStatus parse(JSONObject src) {
        CmPreLoginStatus status = new CmPreLoginStatus();
        try {
            // A missing code gives 80104 and a raw 103000 gives 0.
            status.resultCode = CmIdProvider.mapResultCode(
                    src.optInt("resultCode", 80104),
                    80104);
            status.resultDesc = src.optString("desc", "false");
            status.operatorType = src.optString("operatorType", "");
            // scripExpiresIn is added unchanged as milliseconds, unlike the seconds-to-millis
            // conversion in CmLoginResult.
            long expiresIn = src.optLong("scripExpiresIn");
            if (expiresIn != 0) {
                status.expiredAt = System.currentTimeMillis() + expiresIn;
            } else {
                // 没有过期时间且成功时默认 120 秒后过期
                status.expiredAt = 0 == status.resultCode
                        ? System.currentTimeMillis() + DEFAULT_EXPIRES_MILLIS : 0L;
            }
            status.traceId = src.optString("traceId", "");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return status;
    }

}
