/*
 * Keeps the current session's account, login and platform user data in memory, and broadcasts
 * login, logout and account-change events to java.util.Observable observers. Each setter replaces
 * the held object and passes it to SdkSerialize. reset drops only the in-memory copies, while
 * clear also serializes the emptied entities. setToken falls back on the persisted login entity
 * when the in-memory one has no token.
 */
package com.mivaria.operate.account.userinfo;

import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.persist.SdkSerialize;

import java.util.Observable;

public class UserProvider extends Observable {
    public UserInfoEntity userInfo = new UserInfoEntity();
    public PlatformUserInfoEntity platformUserInfo = new PlatformUserInfoEntity();
    public LoginEntity loginEntity = new LoginEntity();
    public String server;

    public void setUserInfo(UserInfoEntity content) {
        this.userInfo = content;
        SdkSerialize.serialize(content);
    }

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platformUserInfo;
    }

    public String getServer() {
        // Null and empty server values both fall back to "0", so callers always get a non-empty
        // string.
        if (TextUtils.isEmpty(server)) {
            return "0";
        } else {
            return server;
        }
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    public void notifyAccountChange() {
        // Observable only delivers to observers after setChanged, so each notify method sets the
        // flag first. The LoginStatus constant is the argument observers receive.
        setChanged();
        notifyObservers(LoginStatus.onAccountChange);
    }

    public void notifyLogin() {
        setChanged();
        notifyObservers(LoginStatus.onLogin);
    }

    public void notifyLogout() {
        setChanged();
        notifyObservers(LoginStatus.onLogout);
    }

    public void reset() {
        // Replaces the three entities with fresh defaults without touching persisted copies;
        // server is left unchanged.
        loginEntity = new LoginEntity();
        userInfo = new UserInfoEntity();
        platformUserInfo = new PlatformUserInfoEntity();
    }

    public void resetUserInfo() {
        userInfo = new UserInfoEntity();
    }


    @Override
    public String toString() {
        return "UserProvider{"
                + "  uAccount" + userInfo.getAccount()
                + ", uToken=" + userInfo.getToken()
                + ", nick=" + platformUserInfo.getNick()
                + ", avatar=" + platformUserInfo.getAvatar()
                + ", uid=" + loginEntity.getUid()
                + ", ptToken=" + loginEntity.getToken()
                + ", isRegister=" + loginEntity.isRegister()
                + ", mServer=" + server
                + " }";
    }

    public void setServer(String server) {
        this.server = server;
    }

    public enum LoginStatus {
        onLogin, onLogout, onAccountChange
    }

    public void setLoginEntity(LoginEntity content) {
        this.loginEntity = content;
        SdkSerialize.serialize(content);
        // A login success event is reported on every call, after the entity is serialized.
        EventReport.reportLoginSuccess();
    }

    /**
     * Persists the login entity, so the uid (and token) of the current login outlive the process.
     */
    public void saveUid() {
        SdkSerialize.serialize(loginEntity);
    }

    public void setToken(String content) {
        // When the in-memory entity has no token (for example right after reset), the persisted
        // login entity is loaded first, so the new token is set on the stored login data instead
        // of an empty entity.
        if (TextUtils.isEmpty(loginEntity.getToken())) {
            loginEntity = SdkSerialize.deserialize(LoginEntity.class);
        }
        loginEntity.setToken(content);
        SdkSerialize.serialize(loginEntity);
    }

    public void setPlatformUserInfo(PlatformUserInfoEntity platformUserInfo) {
        this.platformUserInfo = platformUserInfo;
        SdkSerialize.serialize(platformUserInfo);
    }

    public void clear() {
        loginEntity = new LoginEntity();
        userInfo = new UserInfoEntity();
        platformUserInfo = new PlatformUserInfoEntity();
        // Unlike reset, each emptied entity is also passed to serialize with true; server is not
        // cleared.
        SdkSerialize.serialize(loginEntity, true);
        SdkSerialize.serialize(userInfo, true);
        SdkSerialize.serialize(platformUserInfo, true);
    }

}
