/*
 * Translates raw SDK result codes into the codes this package uses, where 0 means success.
 */
package com.mivaria.operate.account.onekey.cm;

/** 统一 Cm 的错误码 */
class CmIdProvider {

    public static final int RESULT_CODE_103000 = 103000;
    public static final int RESULT_CODE_200020 = 200020;

    public CmIdProvider() {}

    /**
     * For example, 103000 gives 0, 200020 gives 80200, a raw 0 gives defaultCode, and any other
     * code passes through unchanged.
     */
    public static int mapResultCode(int resultCode, int defaultCode) {
        if (resultCode == RESULT_CODE_103000) {
            return 0;
        }
        if (resultCode == RESULT_CODE_200020) {
            return 80200;
        }
        if (resultCode == 0) {
            return defaultCode;
        }
        return resultCode;
    }

}
