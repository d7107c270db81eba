/*
 * Static facade over the LoginContext singleton. Each method forwards its arguments to
 * LoginContext.getInstance(), or to the static getLoginContextId, and returns the result
 * unchanged. QuickLogin calls init only when canSupport reports false, and then calls checkSupport
 * from init's callback.
 */
package com.mivaria.operate.account.onekey.api;

import android.app.Activity;

import com.mivaria.operate.account.onekey.main.LoginContext;

public class LoginNonPassword {
    public static void init(Options options, Client client, OnResultListener resultListener) {
        LoginContext.getInstance().init(options, client, resultListener);
    }

    public static PreLoginStatus getPreLoginStatus() {
        return LoginContext.getInstance().getPreLoginStatus();
    }

    public static String getLoginContextId() {
        return LoginContext.getLoginContextId();
    }

    public static boolean canSupport() {
        return LoginContext.getInstance().canSupport();
    }

    public static void checkSupport(OnResultListener listener) {
        LoginContext.getInstance().checkSupport(listener);
    }

    public static void quickLogin(Activity activity, OnLoginFinishedListener listener, LoginUiModel uiModel) {
        LoginContext.getInstance().quickLogin(activity, listener, uiModel);
    }

    public static void reset() {
        LoginContext.getInstance().reset();
    }
}
