/*
 * Copies a LoginResult: fromLoginResult reads its phone number, token, operator and cached-phone
 * flag into a new User, and the overrides return those copied fields. QuickLogin reads the token,
 * phone and cached flag from it after a successful quick login.
 */
package com.mivaria.operate.account.onekey.api;

import com.mivaria.operate.account.onekey.main.LoginResult;

public final class User extends LoginResult {
    public static User fromLoginResult(LoginResult result) {
        User user = new User();
        user.phoneNumber = result.getPhoneNumber();
        user.token = result.getToken();
        user.operator = result.getOperator();
        user.cachedPhone = result.isCachedPhone();
        return user;
    }

    @Override
    public String getOperator() {
        return operator;
    }

    @Override
    public boolean isCachedPhone() {
        return cachedPhone;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getToken() {
        return token;
    }
}
