package com.mivaria.operate.api;

/**
 * The type Operate listener
 *
 * @param <Data> the generic data component
 */
public interface TheeDataListener<Data> {
    /**
     * On callback
     *
     * @param status  the status <code>true</code> succeed or <code>false</code> failed
     * @param code    the response code {@link com.mivaria.operate.provider.OperateCode}
     * @param error   the error message
     * @param data    the data
     */
    void onResult(boolean status, int code, String error, Data data);

}
