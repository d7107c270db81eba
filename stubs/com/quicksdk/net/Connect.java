/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the game server's check of a
 * logged-in user. The real host posts uid and token to the game's server; here the user is
 * handed to the notifier as the server's answer, and a user without uid or token is refused.
 */
package com.quicksdk.net;

import android.app.Activity;
import android.text.TextUtils;

import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

public class Connect {

    private static final Connect INSTANCE = new Connect();

    public static Connect getInstance() {
        return INSTANCE;
    }

    static boolean acceptable(UserInfo userInfo) {
        return userInfo != null && !TextUtils.isEmpty(userInfo.getUID()) && !TextUtils.isEmpty(userInfo.getToken());
    }

    public void login(Activity activity, UserInfo userInfo, LoginNotifier notifier) {
        if (notifier == null) {
            return;
        }
        if (acceptable(userInfo)) {
            notifier.onSuccess(userInfo);
        } else {
            notifier.onFailed("user check failed: missing uid or token", "");
        }
    }

    public void login(Activity activity, UserInfo userInfo, SwitchAccountNotifier notifier) {
        if (notifier == null) {
            return;
        }
        if (acceptable(userInfo)) {
            notifier.onSuccess(userInfo);
        } else {
            notifier.onFailed("user check failed: missing uid or token", "");
        }
    }
}
