package com.mivaria.operate.account.onekey.main;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;

/**
 * One carrier's one-key login service, as LoginContext drives it: init with the client config (which also runs a
 * pre-login), pre-login checks, then the login itself.
 */
public interface LoginImpl {

    /** The service's name, e.g. "cmcc" or "tianyi". */
    String getName();

    boolean isInitialized();

    /**
     * The listener gets the pre-login's code. StatusCode.CONFIG_MISS makes LoginContext drop this
     * service again.
     */
    void initAndPreLogin(ClientConfig config, OnResultListener listener);

    /** Code 0 when a valid pre-login is held or was just made. */
    void fetchPreLoginStatus(OnResultListener listener);

    PreLoginStatus getPreLoginStatus();

    /**
     * loginListener gets the outcome. LoginContext also keeps it for getLoginFinishedListener.
     */
    void startLogin(Activity activity, ClientConfig config, LoginUiModel model, OnLoginFinishedListener loginListener);
}
