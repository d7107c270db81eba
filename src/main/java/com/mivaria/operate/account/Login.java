/*
 * Drives the login flow around one shared Login instance. login() takes the first step that
 * applies, in this order: reject a login already in progress, reply for an existing session,
 * restore a saved temporary user, verify the in-memory token, check the protocol and open the
 * config and quick-login dialogs, or fall back to automatic login from the persisted token.
 * Results from handleLoginResult reach notifyLoginResult, which hands the stored listener one
 * result and then releases it. The in-progress flag, the stored listener and the main-thread
 * handler are shared across calls, and postResult needs the handler that login() builds just
 * before autoLogin().
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginCloseDialog;
import com.mivaria.operate.account.dialog.LoginConfigModel;
import com.mivaria.operate.account.dialog.LoginDialog;
import com.mivaria.operate.account.dialog.LoginDialogConfigModel;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.account.protocol.LoginProtocolModel;
import com.mivaria.operate.account.silent.SilentLoginConditions;
import com.mivaria.operate.account.silent.SilentLoginImpl;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.account.userinfo.UserTemporarilyProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.persist.SdkSerialize;

public class Login {

    public static final String LOGIN_SOURCE_KEY = "KEY_LOGIN_SOURCE";
    public static final String APP_LOGIN_SOURCE_KEY = "KEY_APP_LOGIN_SOURCE";
    public static final String PACKAGE_LOGIN_SOURCE_KEY = "KEY_PACKAGE_LOGIN_SOURCE";
    public static final String STORAGE_LOGIN_SOURCE_KEY = "KEY_STORAGE_LOGIN_SOURCE";
    public static final String MOBILE_LOGIN_SOURCE_KEY = "KEY_MOBILE_LOGIN_SOURCE";
    public static final String QUICK_LOGIN_SOURCE_KEY = "KEY_QUICK_LOGIN_SOURCE";
    public static final String AUTO_APP_LOGIN_SOURCE_KEY = "KEY_AUTO_APP_LOGIN_SOURCE";

    public static final String AUTO_LOGIN_SOURCE_KEY = "KEY_AUTO_LOGIN_SOURCE";

    public static final Login INSTANCE = new Login();

    /**
     * Set once a result has been handed over; notifyLoginResult ignores further results until
     * setListener stores a listener again.
     */
    public boolean listenerReleased;
    /**
     * While set, a new login() is rejected with code 2. It is cleared when a result is delivered,
     * on protocol refusal, and by logout, resetLogin and setUserInfo.
     */
    public boolean loginInProgress;
    public TheeDataListener<TheeUser> listener;

    /**
     * Created once, on the main looper, by initMessageHandler; postResult dereferences it.
     */
    public Handler handler;

    public static Login getInstance() {
        return INSTANCE;
    }

    /**
     * Ends the session fully. It clears the stored user data, sends logout notices to the provider
     * and the app listener, destroys the anti presenter, broadcasts a close to login dialogs,
     * hides the user center and drops the temporary snapshot used by restoreTemporaryUser.
     */
    public void logout() {
        setLoginInProgress(false);
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        provider.clear();
        provider.notifyLogout();
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        OperateProvider.getInstance().getAntiPresenter().destroy();
        Activity activity = OperateProvider.getInstance().getActivity();
        LoginCloseDialog.sendCloseBroadcast(activity);
        UserCenterNewHandler.dismissUserCenter(activity);
        OperateProvider.getInstance().getTemporaryUserProvider().clear();
    }

    public final void setListener(TheeDataListener<TheeUser> listener) {
        this.listenerReleased = false;
        this.listener = listener;
    }

    /**
     * Reads the token from the persisted LoginEntity, not the in-memory one used by
     * loginWithCachedToken. Outcomes go back through postResult, so the handler's code mapping
     * decides what happens next.
     */
    public final void autoLogin() {
        LoginEntity loginEntity = SdkSerialize.deserialize(LoginEntity.class);
        String token = loginEntity.getToken();
        if (!TextUtils.isEmpty(token)) {
            EventId.EventAttribute.loginReferrer = Res.getString(Res.string("thee_ope_event_id_login_auto_login"));
            LoginPresenter.getInstance().setFinishListener(result -> {
                if (result.success()) {
                    postResult(result);
                } else if (result.code() == 5) {
                    OperateProvider.getInstance().getUserProvider().clear();
                    postResult(new AlResult<Void>(1, false, result.message()));
                } else {
                    OperateProvider.getInstance().getUserProvider().clear();
                    SilentLoginConditions conditions = new SilentLoginConditions();
                    if (conditions.isSilentLoginEnabled()) {
                        new SilentLoginImpl().start(conditions);
                    } else {
                        postResult(result);
                    }
                }
            });
            LoginPresenter.getInstance().autoLogin(token);
        } else {
            SilentLoginConditions conditions = new SilentLoginConditions();
            if (conditions.isSilentLoginEnabled()) {
                new SilentLoginImpl().start(conditions);
            } else {
                // Code 3 is neither 0 nor 1, so with no saved token and no silent login the
                // handler goes on to the protocol check and the login-config dialog.
                postResult(new AlResult<Void>(3, false,
                    Res.string("thee_ope_account_validate_login_failure")));
            }
        }
    }

    /**
     * Restores only a complete snapshot, such as the one stored by setUserInfo. The three entities
     * are copied into the live provider and reported as a normal successful login.
     */
    public final boolean restoreTemporaryUser() {
        UserTemporarilyProvider provider = OperateProvider.getInstance().getTemporaryUserProvider();
        if (provider.isComplete()) {
            UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
            userProvider.setLoginEntity(provider.getLoginEntity());
            userProvider.setPlatformUserInfo(provider.getPlatformUserInfo());
            userProvider.setUserInfo(provider.getUserInfo());
            handleLoginResult(AlResult.OK);
            return true;
        }
        return false;
    }

    /**
     * On success the startup dialog is shown before the listener is told.
     */
    public void handleLoginResult(AlResult<Void> result) {
        if (result.success()) {
            Startup.showDialog(OperateProvider.getInstance().getActivity());
        }
        notifyLoginResult(result);
    }

    /**
     * Like logout, but it calls resetUserInfo instead of clear and sends no close broadcast; the
     * temporary snapshot is still cleared.
     */
    public void resetLogin() {
        setLoginInProgress(false);
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        provider.resetUserInfo();
        provider.notifyLogout();
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        OperateProvider.getInstance().getAntiPresenter().destroy();
        Activity activity = OperateProvider.getInstance().getActivity();
        UserCenterNewHandler.dismissUserCenter(activity);
        OperateProvider.getInstance().getTemporaryUserProvider().clear();
    }

    /**
     * The flag and listener are stored only after the two early replies, so those replies never
     * touch the stored listener or the in-progress flag.
     */
    public void login(Activity activity, TheeDataListener<TheeUser> listener) {
        if (rejectIfInProgress(listener)) {
            return;
        }
        if (notifyIfLoggedIn(listener)) {
            return;
        }
        setLoginInProgress(true);
        setListener(listener);
        if (restoreTemporaryUser()) {
            return;
        }
        if (loginWithCachedToken(activity)) {
            return;
        }
        if (checkProtocolAndLogin(activity, listener)) {
            return;
        }
        initMessageHandler(activity, listener);
        autoLogin();
    }

    /**
     * Delivers at most one result per stored listener: releaseListener sets listenerReleased, so
     * later calls return at the top until setListener runs again.
     */
    public final void notifyLoginResult(AlResult<Void> result) {
        if (listenerReleased) {
            return;
        }
        TheeDataListener<TheeUser> listener = this.listener;
        if (listener != null) {
            if (result.success()) {
                // The flag is cleared before onResult, so the listener can start a new login from
                // its callback without a code 2 rejection. The login notice and the report follow
                // the callback.
                releaseListener();
                UserProvider provider = OperateProvider.getInstance().getUserProvider();
                UserInfoEntity entity = provider.getUserInfo();
                TheeUser theeUser = new TheeUser(entity.getAccount(), entity.getToken());
                setLoginInProgress(false);
                listener.onResult(true, 0, result.message(), theeUser);
                OperateProvider.getInstance().getUserProvider().notifyLogin();
                EventReport.reportLoginAccount();
            } else {
                setLoginInProgress(false);
                releaseListener();
                listener.onResult(false, result.code(), result.message(), new TheeUser());
            }
        }
    }

    public final void releaseListener() {
        this.listenerReleased = true;
        this.listener = null;
    }

    /**
     * The handler is built only once, so later calls keep the activity and listener captured by
     * the first call. Message code 0 means success and 1 means failure; any other code runs the
     * protocol check, then loads the config on acceptance, exits the app on code 5, or reports
     * code 1 otherwise.
     */
    public final void initMessageHandler(Activity activity, TheeDataListener<TheeUser> listener) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        handleLoginResult(AlResult.OK);
                    } else if (msg.what == 1) {
                        /*不同意协议*/
                        AlResult error = new AlResult<Void>(1, false,
                            Res.string("thee_ope_account_login_disagreement"));
                        handleLoginResult(error);
                    } else {
                        EventId.EventAttribute.policyReferrer = Res.getString(Res.string("thee_ope_event_id_policy_default_login"));
                        LoginProtocolModel.checkAndShow(activity, result -> {
                            if (result.success()) {
                                loadLoginConfig(activity);
                            } else if (result.code() == 5) {
                                ApiMain.exitApp(OperateProvider.getInstance().getActivity());
                            } else {
                                setLoginInProgress(false);
                                // Reports straight to the captured listener, bypassing
                                // notifyLoginResult, so the stored listener is not released here.
                                listener.onResult(false, 1, result.message(),
                                    new TheeUser());
                            }
                        });
                    }
                }
            };
        }
    }

    /**
     * Stores the new user info, then snapshots it with the current login entity and platform info
     * into the temporary provider before reset() runs. It then ends the session but keeps the
     * snapshot, so the next login() restores it.
     */
    public void setUserInfo(UserInfoEntity userInfo) {
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        provider.setUserInfo(userInfo);
        UserTemporarilyProvider temporarilyProvider = OperateProvider.getInstance().getTemporaryUserProvider();
        temporarilyProvider.setLoginEntity(provider.getLoginEntity());
        temporarilyProvider.setPlatformUserInfo(provider.getPlatformUserInfo());
        temporarilyProvider.setUserInfo(userInfo);
        setLoginInProgress(false);
        provider.reset();
        provider.notifyLogout();
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        OperateProvider.getInstance().getAntiPresenter().destroy();
        Activity activity = OperateProvider.getInstance().getActivity();
        UserCenterNewHandler.dismissUserCenter(activity);
    }

    public final void setLoginInProgress(boolean inProgress) {
        this.loginInProgress = inProgress;
    }

    /**
     * Answers only the new caller; the stored listener of the running login is untouched.
     */
    public final boolean rejectIfInProgress(TheeDataListener<TheeUser> listener) {
        if (loginInProgress) {
            listener.onResult(false,
                2, Res.getString(Res.string("thee_ope_account_login_on")), new TheeUser());
            return true;
        }
        return false;
    }

    /**
     * Only the code travels in the message; the text and success flag are dropped. A successful
     * result therefore counts as success only if its code is 0.
     */
    public void postResult(AlResult<Void> result) {
        Message message = Message.obtain();
        message.what = result.code();
        handler.sendMessage(message);
    }

    /**
     * Reports code 0 with the current account and token; it neither stores the listener nor sets
     * the in-progress flag.
     */
    public static boolean notifyIfLoggedIn(TheeDataListener<TheeUser> listener) {
        if (TheeOperate.isLogin()) {
            UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
            UserInfoEntity entity = userProvider.getUserInfo();
            TheeUser theeUser = new TheeUser(entity.getAccount(), entity.getToken());
            OperateProvider.getInstance().getUserProvider().notifyLogin();
            listener.onResult(true,
                0, Res.getString(Res.string("thee_ope_account_login_success")), theeUser);
            return true;
        }
        return false;
    }

    /**
     * The progress dialog is dismissed after either branch has run; a failed fetch ends the login
     * with code 3.
     */
    public final void loadLoginConfig(Activity activity) {
        ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        dialog.show();
        LoginDialogConfigModel.fetchLoginConfig(result -> {
            if (result.success()) {
                startQuickLogin(activity, result.data());
            } else {
                handleLoginResult(new AlResult<Void>(3, false, result.message()));
            }
            dialog.dismiss();
        });
    }

    /**
     * Uses the token held by the live user provider. The shared presenter is given that token, the
     * register flag and the platform info, and its results go straight to handleLoginResult rather
     * than through the handler.
     */
    public final boolean loginWithCachedToken(Activity activity) {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginEntity = userProvider.getLoginEntity();
        String token = loginEntity.getToken();
        if (!TextUtils.isEmpty(token)) {
            ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
            dialog.show();
            LoginPresenter presenter = LoginPresenter.getInstance();
            presenter.setFinishListener(this::handleLoginResult);
            presenter.isAppQuickLogin = loginEntity.isRegister();
            presenter.token = token;
            presenter.entity = userProvider.getPlatformUserInfo();
            presenter.verifyAntiAndEnter(dialog);
            return true;
        }
        return false;
    }

    /**
     * Returns true when it takes over the flow. Without automatic pre-init the config loads at
     * once; with pre-init enabled the protocol must be accepted first. Only automatic but not
     * enabled pre-init falls through to autoLogin.
     */
    public final boolean checkProtocolAndLogin(Activity activity, TheeDataListener<TheeUser> listener) {
        EventId.EventAttribute.policyReferrer = Res.getString(Res.string("thee_ope_event_id_policy_default_login"));
        if (!OperateProvider.getInstance().isAutoPreInit()) {
            loadLoginConfig(activity);
            return true;
        }
        boolean isPreInitSuccess = OperateProvider.getInstance().isPreInitEnabled();
        if (isPreInitSuccess) {
            LoginProtocolModel.checkAndShow(activity, result -> {
                if (result.success()) {
                    loadLoginConfig(activity);
                } else if (result.code() == 5) {
                    ApiMain.exitApp(OperateProvider.getInstance().getActivity());
                } else {
                    setLoginInProgress(false);
                    listener.onResult(false, 1, result.message(),
                        new TheeUser());
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Empty one-key text opens the dialog with quick login allowed and a masked placeholder.
     * Otherwise a quick-login attempt runs first: a failure opens the dialog with quick login off
     * and no phone, and the phone callback opens it with quick login allowed.
     */
    public final void startQuickLogin(final Activity activity, LoginConfigModel selectedAccount) {
        QuickLogin quickLogin = new QuickLogin();
        if (TextUtils.isEmpty(selectedAccount.getOnekeyEnterText())) {
            showLoginDialog(activity, selectedAccount, quickLogin, true, "***********");
        } else {
            quickLogin.login(activity, result -> {
                if (!result.success()) {
                    showLoginDialog(activity, selectedAccount, quickLogin, false, "");
                }
            }, (resultCode, message, maskedPhone) -> {
                // An empty masked phone falls back to the same placeholder used when one-key text
                // is empty.
                String phone = TextUtils.isEmpty(maskedPhone) ? "***********" : maskedPhone;
                showLoginDialog(activity, selectedAccount, quickLogin, true, phone);
            });
        }
    }

    public final void showLoginDialog(Activity activity, LoginConfigModel selectedAccount,
                                      QuickLogin quickLogin, boolean canQuickLogin,
                                      String maskedPhone) {
        LoginDialog dialog = new LoginDialog(activity, selectedAccount, quickLogin,
            canQuickLogin, maskedPhone);
        // Replaces any finish listener set earlier on the shared presenter; failures only show a
        // toast and do not end the login.
        LoginPresenter.getInstance().setFinishListener(result -> {
            if (result.success()) {
                handleLoginResult(result);
            } else {
                ActivityExt.toast(result.message());
            }
        });
        // Any dismissal releases the quick-login instance, while only a cancel also ends the login
        // with code 1.
        dialog.setOnDismissListener(ignored -> quickLogin.release(activity));
        dialog.setOnCancelListener(ignored -> handleLoginResult(new AlResult<Void>(
            1, false,
            Res.string("thee_ope_account_login_user_cancelled"))));
        dialog.show();
    }

}
