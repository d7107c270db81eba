/*
 * Holds a standby set of user, platform user and login entities. All three start null, are set
 * independently, and count as usable only once isComplete sees every one set.
 */
package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.account.dialog.LoginEntity;

/**
 * 用户信息临时替换处理类
 */
public class UserTemporarilyProvider {
    public UserInfoEntity userInfo;
    public PlatformUserInfoEntity platformUserInfo;
    public LoginEntity loginEntity;

    public void setUserInfo(UserInfoEntity userInfo) {
        this.userInfo = userInfo;
    }

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platformUserInfo;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    public boolean isComplete() {
        // A single null reference is enough to make a partially filled set report as incomplete.
        return loginEntity != null && platformUserInfo != null && userInfo != null;
    }


    public void setLoginEntity(LoginEntity loginEntity) {
        this.loginEntity = loginEntity;
    }

    public void setPlatformUserInfo(PlatformUserInfoEntity platformUserInfo) {
        this.platformUserInfo = platformUserInfo;
    }

    public void clear() {
        // Returns to the initial all-null state, so isComplete is false until all three are set
        // again.
        loginEntity = null;
        platformUserInfo = null;
        userInfo = null;
    }
}
