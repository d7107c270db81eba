/*
 * Screen operations the login dialog provides so LoginPresenter can drive it; in the code here,
 * checkAccount uses only startCountDown, after an SMS code is sent, and showAccountSwitch, when
 * the server asks for another route.
 */
package com.mivaria.operate.account.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

interface LoginView {
    /**
     * seconds is the interval from SmsModel and msg is the server message of the SMS request.
     */
    void startCountDown(TextView tvCountDown, EditText etAccount, EditText etPassword, int seconds, String msg);

    /**
     * target and sms come from SmsModel.getTarget() and getContent(); tips is the result message.
     */
    void showAccountSwitch(String target, String sms, String tips);

    void showPasswordLogin(EditText etAccount, EditText etPassword, TextView tvPwdLogin);

    void showSmsLogin(EditText etAccount, EditText etPassword, TextView tvSmsLogin, TextView tvCountDown);

    void hideLoading();

    void showRegisterForm(EditText etAccount, EditText etPassword, TextView tvPwdLogin);

    void showForgotForm(EditText etAccount, EditText etPassword, TextView tvPwdLogin);

    void showQuickLogin(EditText etAccount, EditText etPassword, TextView tvPwdLogin);

    void showSendCode(EditText etAccount, EditText etPassword, TextView tvSmsLogin);

    void showMessageRes(int resId);

    void showAccountPanel(View divider, View divider2, View tip, View topBack, TextView currentAccount, TextView accountTips, TextView switchAccount, TextView checkInfo);

    void setInputs(EditText etAccount, EditText etPassword);

    void showPhoneLogin();

    void close();

    void hideAccountPanel(View divider, View divider2, View tip, View topBack, TextView currentAccount, TextView accountTips, TextView switchAccount, TextView checkInfo);
}
