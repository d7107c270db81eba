/*
 * STAND-IN for the China Telecom one-key sign-in SDK's request timeouts (the carrier SDK can't be had here).
 * Not the vendor's code: it only keeps the three timeouts, in milliseconds.
 */
package cn.com.chinatelecom.account.api;

public class CtSetting {
    public final int connectTimeout;
    public final int readTimeout;
    public final int totalTimeout;

    public CtSetting(int connectTimeout, int readTimeout, int totalTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
