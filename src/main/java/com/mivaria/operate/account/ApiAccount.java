/*
 * Static entry points for account actions: most calls forward to the shared Login instance, while
 * the logged-in check reads the stored entities directly from the shared user provider.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;

public class ApiAccount {

    public static void login(Activity activity, TheeDataListener<TheeUser> listener) {
        AlLog.d("doLogin");
        Login.getInstance().login(activity, listener);
    }

    public static void resetLogin() {
        Login.getInstance().resetLogin();
    }

    public static boolean isLoggedIn() {
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginEntity = provider.getLoginEntity();
        PlatformUserInfoEntity platformUserInfo = provider.getPlatformUserInfo();
        UserInfoEntity userInfo = provider.getUserInfo();
        // Logged in needs all three: a login entity with a non-empty token, any platform user
        // info, and user info with a non-empty token. An empty token in either entity gives false
        // even when the other two entities are present.
        if ((loginEntity != null && !TextUtils.isEmpty(loginEntity.getToken()))
            && (platformUserInfo != null)
            && (userInfo != null && !TextUtils.isEmpty(userInfo.getToken()))) {
            return true;
        }
        return false;
    }

    public static void cancelLogin() {
        LoginPresenter.getInstance().checkAndSelectAccount();
    }

    public static void logout() {
        Login.getInstance().logout();
    }

    public static void setUserInfo(UserInfoEntity entity) {
        Login.getInstance().setUserInfo(entity);
    }

}
