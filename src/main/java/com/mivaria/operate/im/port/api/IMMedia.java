/*
 * Holds the app key, secret, channel and user credentials for IM init; each setter returns this so
 * calls can be chained, as InstantMessage does.
 */
package com.mivaria.operate.im.port.api;

public class IMMedia {
    public String appKey;
    public String appSecret;
    public String channel;
    public String token;
    public String uid;
    public IMMedia setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public IMMedia setAppSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public IMMedia setChannel(String channel) {
        this.channel = channel;
        return this;
    }
    /**
     * Sets uid and token together; InstantMessage passes empty strings for an anonymous user.
     */
    public IMMedia setUserCredentials(String uid, String token) {
        this.uid = uid;
        this.token = token;
        return this;
    }
    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }
    public String getAppSecret() {
        return appSecret;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppKey() {
        return appKey;
    }
}
