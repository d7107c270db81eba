package com.mivaria.operate.api;

import com.mivaria.operate.provider.OperateCode;

/**
 * The type Operate listener
 */
public interface TheeListener extends OperateCode {
    /**
     * On callback
     *
     * @param status <code>true</code> succeed or <code>false</code> failed
     * @param code   the response code see {@link com.mivaria.operate.provider.OperateCode}
     * @param error  the error message
     */
    void onResult(boolean status, int code, String error);

}
