/*
 * STAND-IN for the China Telecom one-key sign-in SDK's result callback (the carrier SDK can't be had here).
 * Not the vendor's code: the answer is a JSON text {"result": code, "msg": ..., "data": {...}}.
 */
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String response);
}
