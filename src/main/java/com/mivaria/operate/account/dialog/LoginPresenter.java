/*
 * Drives sign-in from credential entry to entering a game account, keeping the state of the latest
 * sign-in in one shared instance. Each entry method (password, SMS, one-tap, external code, auto
 * login) calls a LoginModel request. Most of them then go through onLoginSuccess into
 * fetchUserInfo, which stores the platform user and fills the token, entity and isAppQuickLogin
 * fields. verifyAntiAndEnter then runs the anti-addiction check before showAccountSelector picks a
 * game account. A game account is entered in one of three ways: by the default-account bubble, by
 * logging straight into the first listed account, or through the selector dialog. Most outcomes
 * are reported through finishListener, so setFinishListener must be called before any flow that
 * reports to it starts.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.accountslector.AccountChangeDialog;
import com.mivaria.operate.account.accountslector.AccountSelectorDialog;
import com.mivaria.operate.account.accountslector.AccountTipsModel;
import com.mivaria.operate.account.accountslector.AccountsModel;
import com.mivaria.operate.account.accountslector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.accountslector.CreateAccountModel;
import com.mivaria.operate.account.protocol.ProtocolUpgradeModel;
import com.mivaria.operate.account.silent.StorageLoginSupport;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.anti.AdultStatusProvider;
import com.mivaria.operate.anti.AgaStatus;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.progress.CircleProgressController;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.persist.SdkSerialize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：登录user模块业务逻辑类，主要实现user相关业务，如登陆、注册等
 */

public class LoginPresenter {

    /**
     * Result code of sendSmsCode that checkAccount routes to view.showAccountSwitch, passing the
     * target and content of the reply, instead of starting the countdown.
     */
    public final static int SMS_REQUIRED_CODE = 100002;

    /**
     * Preference key where loginByMobile records the phone number, and only after a successful SMS
     * login.
     */
    public final static String LAST_LOGIN_ACCOUNT_KEY = "KEY_LAST_LOGIN_ACCOUNT";
    /**
     * One shared instance, so the token, entity and isAppQuickLogin fields below are seen by every
     * caller and are overwritten by the latest successful user-info fetch or auto login.
     */
    public final static LoginPresenter INSTANCE = new LoginPresenter();
    /**
     * Every network request of this class goes through this model.
     */
    public final LoginModel model = new LoginModel();
    /**
     * Platform token from the latest fetchUserInfo or autoLogin success. It is read by
     * showAccountSelector, checkAndSelectAccount, showAccountBubble and the selector fallback in
     * authenticateDefaultAccount.
     */
    public String token;
    /**
     * Platform user info saved together with token; showAccountBubble reads its avatar and the
     * selector dialogs receive it, so it must be set before either runs.
     */
    public PlatformUserInfoEntity entity;
    public AlListener<Void> finishListener;
    /**
     * Copied from the hasAuth argument in fetchUserInfo and set to false by autoLogin. When it is
     * true and the default-account path is not taken, the first listed account is logged in
     * directly and no selector is shown.
     */
    public boolean isAppQuickLogin;

    public static LoginPresenter getInstance() {
        return INSTANCE;
    }

    //手机登录动作
    public void loginWithPhoneInput(Activity activity, EditText etAccount, EditText etPwd) {
        //获取手机号账号
        String account = etAccount.getText().toString().trim();
        //获取账号密码
        String pwd = etPwd.getText().toString().trim();
        //显示loading
        ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        // The loading dialog is handed down the chain: loginByPhone dismisses it only on failure,
        // and on success it is dismissed later by fetchUserInfo, verifyAntiAndEnter or
        // showAccountSelector.
        loginByPhone(dialog, account, pwd);

    }

    /**
     * Password login. entity.isRegister() is passed on as hasAuth, so after the user-info fetch it
     * becomes isAppQuickLogin and decides between direct entry and the selector.
     */
    public final void loginByPhone(final ProgressDialog dialog, final String account, String pwd) {
        model.loginByPassword(account, pwd, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                if (result.success()) {
                    LoginEntity entity = result.data();
                    onLoginSuccess(dialog, entity.isRegister(), entity);
                } else {
                    //登陆失败，提示原因
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                    //dialog显示消失
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * SMS login. The login source is recorded before the result is checked, so it is written even
     * when the request fails.
     */
    public final void loginByMobile(final ProgressDialog dialog, final String account, String pwd) {
        model.loginBySms(account, pwd, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                //埋点，登陆来源
                SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_MOBILE_LOGIN_SOURCE");
                if (result.success()) {
                    LoginEntity entity = result.data();
                    onLoginSuccess(dialog, entity.isRegister(), entity);
                    //记录最近一次登录的账号
                    SdkPreference.set(LAST_LOGIN_ACCOUNT_KEY, account);
                } else {
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Logs into a chosen game account. On success it closes the selector dialogs, stores the user
     * info and reports OK. On failure it only shows a toast, using a fixed tips string when the
     * server message is empty. The loading dialog is dismissed in both cases.
     */
    public void completeAccountLogin(final Activity activity, final String accountId, String gameAccount) {
        final ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        dialog.show();
        model.loginGameAccount(accountId, gameAccount, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(AlResult<UserInfoEntity> result) {
                if (result.success()) {
                    // Selectors are closed by broadcast before success is reported, so no selector
                    // stays open over the game.
                    BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
                    //账号登陆成功
                    UserInfoEntity entity = result.data();
                    OperateProvider.getInstance().getUserProvider().setUserInfo(entity);
                    finishListener.onFinished(AlResult.OK);
                } else {
                    if (TextUtils.isEmpty(result.message())) {
                        ActivityExt.toast(Res.string("thee_ope_account_selector_item_disable_click_tips"));
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
                dialog.dismiss();
            }
        });
    }

    //添加账号：创建游戏账号后重新拉取账号列表并刷新账号选择框
    public void addAccount(final BaseAccountsSelectorDialog selectorDialog, final String token) {
        //参数为 Activity activity,String text
        //activity拿到SelectorDialog上一级Activity,String text 为 Loading提示
        final ProgressDialog dialog = ProgressDialog.show(selectorDialog.getOwnerActivity(), Res.string("thee_ope_loading"));
        // The game-account list is queried whatever the creation result, so the second callback
        // also runs after a failed creation; reordering and the event report happen only on
        // success.
        dialog.show();
        //创建游戏账号，传参 token
        model.createGameAccount(token, new AlListener<CreateAccountModel>() {
            @Override
            public void onFinished(final AlResult<CreateAccountModel> gameResult) {
                queryAccounts(token, new AlListener<AccountsModel>() {
                    @Override
                    public void onFinished(AlResult<AccountsModel> result) {
                        if (gameResult.success()) {
                            // Moves the newly created account within the refreshed list shown by
                            // the selector.
                            selectorDialog.reorderAccounts(gameResult.data().getAccount(),result.data());
                            reportAccountCreated(gameResult,result);
                        }
                        // On success the toast shows a fixed resource string; otherwise it shows
                        // the server message of the creation request.
                        String message = gameResult.success() ? Res.getString(Res.string("thee_ope_account_add_success")) : gameResult.message();
                        ActivityExt.toast(message);
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Builds a JSON object with the new account, the UID and a referrer label, and sends it as the
     * create_account event. A JSONException ends the method with no event sent.
     */
    private void reportAccountCreated(AlResult<CreateAccountModel> gameResult,AlResult<AccountsModel> result){
        try {
            JSONObject jsonObject = new JSONObject();
            // The UID comes from the LoginEntity persisted by SdkSerialize, not from the user
            // provider.
            jsonObject.put("ACCOUNT",gameResult.data().getAccount());            jsonObject.put("UID", SdkSerialize.deserialize(LoginEntity.class).getUid());
            jsonObject.put("referrer", Res.getString(Res.string("thee_ope_event_id_login_account_select_dialog")));
            EventReport.reportEventWithData("create_account",jsonObject.toString());
        } catch (JSONException e) {

        }
    }
    /**
     * Must be called before a login starts, because the flows below call finishListener directly.
     */
    public void setFinishListener(AlListener<Void> finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Requests an SMS code for the trimmed account input. A successful reply with code 0 starts
     * the countdown, so an interval of 60 gives a 60-second countdown on tvTime. SMS_REQUIRED_CODE
     * opens the account switch. Any other code, or a failed request, is reported as code 3 with
     * the server message. The loading dialog is dismissed afterwards in every case.
     */
    public void checkAccount(final Activity activity, final LoginView view, final EditText etAccount, final EditText etPassword, final TextView tvTime) {
        final ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        dialog.show();
        String account = etAccount.getText().toString().trim();
        model.sendSmsCode(account, new AlListener<SmsModel>() {
            @Override
            public void onFinished(AlResult<SmsModel> result) {
                if (result.success()) {
                    // success() and code() are checked separately: a successful result whose code
                    // is neither 0 nor SMS_REQUIRED_CODE still ends up as a failure.
                    if (result.code() == 0) {
                        view.startCountDown(tvTime, etAccount, etPassword, result.data().getInterval(), result.message());
                    } else if (result.code() == SMS_REQUIRED_CODE) {
                        SmsModel model = result.data();
                        view.showAccountSwitch(model.getTarget(), model.getContent(), result.message());
                    } else {
                        finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                    }
                } else {
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Passes the listener straight to the model; no state of this class is touched.
     */
    public void queryAccountTips(AlListener<AccountTipsModel> listener) {
        model.fetchAccountTips(listener);
    }

    /**
     * Chooses how to enter a game account, using the shared token and entity. The dialog may be
     * null, and it is dismissed only if it is still showing once the chosen branch has started.
     */
    public void showAccountSelector(final ProgressDialog dialog) {
        queryAccounts(token, new AlListener<AccountsModel>() {
            @Override
            public void onFinished(AlResult<AccountsModel> result) {
                if (result.success()) {
                    final Activity activity = OperateProvider.getInstance().getActivity();
                    // Both kinds of open dialog are closed before the bubble, a direct login or
                    // the selector appears.
                    LoginCloseDialog.sendCloseBroadcast(activity);
                    BaseAccountsSelectorDialog.sendCloseBroadcast(activity);

                    //有默认账号，直接进入默认账号进入方式，而不是弹出账号切换弹窗，然后再点击切换
                    boolean isDefault = false;
                    String defaultAccount = "";
                    String alias = "";
                    List<AccountsModel.AccountEntity> list = result.data();
                    // Only the first account marked default is used; the loop stops there, so
                    // later default flags are ignored.
                    for (AccountsModel.AccountEntity entity : list) {
                        if (entity.isDefault()) {
                            isDefault = true;
                            defaultAccount = entity.getAccount();
                            alias = entity.getAlias();
                            break;
                        }
                    }
                    //如果有默认帐号,并且默认登录开关打开的，才有可能直接默认登录，不然还是弹出账号切换浮窗，由用户点击切换
                    if (isDefault && OperateProvider.getInstance().getConfigModel().account.defaultLoginEnabled) {
                        showAccountBubble(result, defaultAccount, alias);
                    } else {
                        if (isAppQuickLogin) {
                            // When isAppQuickLogin is true, the first account in the list is
                            // logged in directly with updateUserInfo, and no dialog is shown.
                            updateUserInfo(token, result.data().get(0).getAccount());
                        } else {
                            //关闭所有Main-Dialog,不然账号选择框出现之后，外面的Dialog还在显示
                            BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
                            //登陆事件标识
                            EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                            //打开SDK提供的账号选择框
                            new AccountSelectorDialog(activity, token, entity, result.data(), finishListener).show();
                        }
                    }
                } else {
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                }

                // Runs after every branch, including the bubble path, whose own game-account login
                // is still in flight at this point.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Reads both fields and passes the second one to loginByMobile, which sends it through
     * model.loginBySms.
     */
    public void loginWithPasswordInput(Activity activity, EditText etAccount, EditText etPwd) {
        String account = etAccount.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        loginByMobile(dialog, account, pwd);
    }

    /**
     * Client-access login with account and password. The source is recorded as the app login
     * source before the result is checked.
     */
    public void loginByAccount(final ProgressDialog dialog, final String account, final String pwd) {
        model.grantClientAccess(account, pwd, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                //埋点，登陆来源
                SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_APP_LOGIN_SOURCE");
                if (result.success()) {
                    LoginEntity entity = result.data();
                    onLoginSuccess(dialog, entity.isRegister(), entity);
                } else {
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * One-tap login. hasAuth is taken from the caller's isAppQuickLogin argument rather than from
     * entity.isRegister() as in the other flows.
     */
    public void quickLoginWithToken(final ProgressDialog dialog, String value, String token, final boolean isAppQuickLogin) {
        model.loginOneKey(value, token, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                // 埋点，登陆来源
                SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_QUICK_LOGIN_SOURCE");
                if (result.success()) {
                    onLoginSuccess(dialog, isAppQuickLogin, result.data());
                } else {
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * Login with an external code. The caller's source is stored before the request. No dialog
     * exists here, so null is passed down the chain. On failure the server code is forwarded
     * unchanged rather than code 3.
     */
    public void loginWithSource(String accid, String accessToken, String source) {
        SdkPreference.set("KEY_LOGIN_SOURCE", source);
        model.loginByCode(accid, accessToken, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                if (result.success()) {
                    LoginEntity entity = result.data();
                    onLoginSuccess(null, entity.isRegister(), entity);
                } else {
                    // This code marks the stored silent-login data invalid before the failure is
                    // reported.
                    if (result.code() == 100103) {
                        new StorageLoginSupport().setInvalid(true);
                    }
                    finishListener.onFinished(new AlResult<Void>(result.code(), false, result.message()));
                }
            }
        });
    }

    /**
     * Starts fetchClientCode and, without waiting for it, stores the login entity and fetches the
     * user info. Only the client-code callback saves its encoded result under KEY_LOGIN_CLIENT;
     * the user-info step goes on whatever that request returns.
     */
    public final void onLoginSuccess(final ProgressDialog dialog, final boolean hasAuth, LoginEntity entity) {
        model.fetchClientCode(entity.getToken(), new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                //保存静默登陆所需的信息
                new StorageLoginSupport().save(StorageLoginSupport.KEY_LOGIN_CLIENT, XBoxUtils.encode(result.data()));
            }
        });
        // 保存登录成功用户信息
        OperateProvider.getInstance().getUserProvider().setLoginEntity(entity);
        //拿到SDK账号登陆用户信息
        fetchUserInfo(dialog, hasAuth, entity.getToken());
    }

    //拿到账号登陆, 用户信息
    public final void fetchUserInfo(final ProgressDialog dialog, final boolean hasAuth, final String token) {
        // On success the platform user and UID are stored first. The token, entity and
        // isAppQuickLogin fields are set before verifyAntiAndEnter, because showAccountSelector
        // later reads them from the fields.
        model.fetchPlatformUserInfo(token, new AlListener<PlatformUserInfoEntity>() {
            @Override
            public void onFinished(AlResult<PlatformUserInfoEntity> result) {
                //请求用户信息成功
                if (result.success()) {
                    PlatformUserInfoEntity entity = result.data();
                    OperateProvider.getInstance().getUserProvider().setPlatformUserInfo(entity);
                    //保存UID信息
                    OperateProvider.getInstance().getUserProvider().saveUid();
                    isAppQuickLogin = hasAuth;
                    LoginPresenter.this.token = token;
                    LoginPresenter.this.entity = entity;
                    // 判断是否需要实名认证
                    verifyAntiAndEnter(dialog);
                } else {
                    //获取用户信息失败
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                    // The dialog can be null here when the call came from loginWithSource.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });
    }


    /**
     * Restores a session from a saved token. The LoginEntity is read back from SdkSerialize rather
     * than fetched. isAppQuickLogin is forced to false, so the direct first-account login is never
     * chosen by this path. The protocol-upgrade check must pass before the anti-addiction step.
     */
    public void autoLogin(final String token) {
        SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_AUTO_LOGIN_SOURCE");
        model.fetchPlatformUserInfo(token, new AlListener<PlatformUserInfoEntity>() {
            @Override
            public void onFinished(AlResult<PlatformUserInfoEntity> result) {
                if (result.success()) {
                    //获取loginEntity对象
                    LoginEntity loginEntity = SdkSerialize.deserialize(LoginEntity.class);
                    OperateProvider.getInstance().getUserProvider().setLoginEntity(loginEntity);

                    PlatformUserInfoEntity entity = result.data();
                    OperateProvider.getInstance().getUserProvider().setPlatformUserInfo(entity);
                    isAppQuickLogin = false;
                    LoginPresenter.this.token = token;
                    LoginPresenter.this.entity = entity;

                    //获取是否需要显示协议
                    ProtocolUpgradeModel.requestUpgrade(new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            if (result.success()) {
                                verifyAntiAndEnter((ProgressDialog) null);
                            } else if (result.code() == 1) {
                                // Result code 1 first turns on pre-init in the provider, then
                                // continues exactly like success.
                                OperateProvider.getInstance().setPreInitEnabled(true);
                                verifyAntiAndEnter((ProgressDialog) null);
                            } else {
                                // Any other protocol result is forwarded with its own code,
                                // success flag and message.
                                finishListener.onFinished(new AlResult<Void>(result.code(), result.success(), result.message()));
                            }
                        }
                    });
                } else {
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                }
            }
        });
    }

    /**
     * Logs into one game account and reports OK, or code 3 with the message, through
     * finishListener; no dialog or toast is involved.
     */
    public final void updateUserInfo(String token, String accountId) {
        model.loginGameAccount(token, accountId, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(AlResult<UserInfoEntity> result) {
                if (result.success()) {
                    //账号登陆成功
                    UserInfoEntity entity = result.data();
                    OperateProvider.getInstance().getUserProvider().setUserInfo(entity);
                    finishListener.onFinished(AlResult.OK);
                } else {
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                }
            }
        });
    }

    /**
     * The parameter model shadows the LoginModel field, which is why the field is reached as
     * LoginPresenter.this.model. On success the spinner image becomes a tick and the banner closes
     * 3000 ms later. On failure the banner closes at once, the toast explains, and the selector
     * opens with the already fetched list.
     */
    public final void authenticateDefaultAccount(final String token,
                                            final String accountId,
                                            final BannerNotification notification,
                                            final ImageView ivLoading,
                                            final AccountsModel model) {
        LoginPresenter.this.model.loginGameAccount(token, accountId, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(AlResult<UserInfoEntity> result) {
                if (result.success()) {
                    //账号登陆成功
                    UserInfoEntity entity = result.data();
                    OperateProvider.getInstance().getUserProvider().setUserInfo(entity);
                    finishListener.onFinished(AlResult.OK);
                    ivLoading.setImageResource(Res.drawable("thee_ope_account_agreement_ic_select"));
                    // The delay keeps the tick visible for three seconds before the banner is
                    // dismissed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (notification != null) {
                                notification.dismiss();
                            }
                        }
                    }, 3000);
                } else {
                    if (notification != null) {
                        notification.dismiss();
                    }
                    Activity activity = OperateProvider.getInstance().getActivity();
                    BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
                    EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                    ActivityExt.toast(Res.string("thee_ope_account_selector_default_auth_failure"));
                    // The selector gets the shared token and entity fields, not values passed in,
                    // so they must still hold the current sign-in.
                    new AccountSelectorDialog(activity, LoginPresenter.this.token, LoginPresenter.this.entity, model, finishListener).show();
                }
            }
        });
    }



    /**
     * Forwards all arguments unchanged to model.setDefaultAccount.
     */
    public void sendVerification(String uid, String eventId, final boolean isModifyPwd, AlListener<Response> result) {
        model.setDefaultAccount(uid, eventId, isModifyPwd, result);
    }

    //登陆成功后验证防沉迷
    public final void verifyAntiAndEnter(final ProgressDialog dialog) {
        // The floating button is shown before the anti-addiction result is known.
        OperateProvider.getInstance().getFabController().show(FabController.ShowSource.ACCOUNT_SWITCH);
        final AntiPresenter antiPresenter = OperateProvider.getInstance().getAntiPresenter();
        antiPresenter.startLoginAnti(new AlListener<AntiEntity>() {
            @Override
            public void onFinished(AlResult<AntiEntity> result) {
                // A rejected result ends the flow here: the toast shows the reason and no account
                // selection follows.
                if (AgaStatus.isRejected(result)) {
                    //直接拒绝进入游戏
                    ActivityExt.toast(result.message());
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else if (AgaStatus.hasActionCode(result) && !antiPresenter.isAntiActive()) {
                    showAccountSelector(dialog);
                } else {
                    if (AdultStatusProvider.isAdult()) {
                        //已通过防沉迷认证
                        showAccountSelector(dialog);
                    } else if (antiPresenter.isAntiActive()) {
                        //防沉迷打开，但未通过认证
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing once TheeOperate.isLogin() is true. Otherwise it runs the same selection as
     * showAccountSelector on the shared token, but with no loading dialog to dismiss.
     */
    public void checkAndSelectAccount() {
        if (TheeOperate.isLogin()) {
            return;
        }
        queryAccounts(token, new AlListener<AccountsModel>() {
            @Override
            public void onFinished(AlResult<AccountsModel> result) {
                if (result.success()) {
                    final Activity activity = OperateProvider.getInstance().getActivity();
                    LoginCloseDialog.sendCloseBroadcast(activity);
                    BaseAccountsSelectorDialog.sendCloseBroadcast(activity);

                    //有默认账号，直接进入默认账号进入方式，而不是弹出账号切换弹窗，然后再点击切换
                    boolean isDefault = false;
                    String defaultAccount = "";
                    String alias = "";
                    List<AccountsModel.AccountEntity> list = result.data();
                    for (AccountsModel.AccountEntity entity : list) {
                        if (entity.isDefault()) {
                            isDefault = true;
                            defaultAccount = entity.getAccount();
                            alias = entity.getAlias();
                            break;
                        }
                    }
                    //如果有默认帐号,并且默认登录开关打开的，才有可能直接默认登录，不然还是弹出账号切换浮窗，由用户点击切换
                    if (isDefault && OperateProvider.getInstance().getConfigModel().account.defaultLoginEnabled) {
                        showAccountBubble(result, defaultAccount, alias);
                    } else {
                        // Same rule as in showAccountSelector: a true isAppQuickLogin logs in the
                        // first account without any selector.
                        if (isAppQuickLogin) {
                            updateUserInfo(token, result.data().get(0).getAccount());
                        } else {
                            //关闭所有Main-Dialog,不然账号选择框出现之后，外面的Dialog还在显示
                            BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
                            //登陆事件标识
                            EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                            //打开SDK提供的账号选择框
                            new AccountSelectorDialog(activity, token, entity, result.data(), finishListener).show();
                        }
                    }
                } else {
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                }
            }
        });
    }

    /**
     * Selection driven by parameters instead of the shared fields. hasAuth decides between direct
     * entry and the selector, and the dialog is dismissed after either branch or the failure
     * report.
     */
    public void loginWithSelectedAccount(final ProgressDialog dialog, final String token, final boolean hasAuth, final PlatformUserInfoEntity entity) {
        queryAccounts(token, new AlListener<AccountsModel>() {
            @Override
            public void onFinished(AlResult<AccountsModel> result) {
                if (result.success()) {
                    boolean isDefault = false;
                    String defaultAccount = "";
                    String alias = "";
                    List<AccountsModel.AccountEntity> list = result.data();
                    // Named entry so it does not shadow the entity parameter, which the selector
                    // below needs.
                    for (AccountsModel.AccountEntity entry : list) {
                        if (entry.isDefault()) {
                            isDefault = true;
                            defaultAccount = entry.getAccount();
                            alias = entry.getAlias();
                            break;
                        }
                    }

                    if (isDefault && OperateProvider.getInstance().getConfigModel().account.defaultLoginEnabled) {
                        // showAccountBubble reads the avatar and token from the fields, so the
                        // parameters are copied there before the bubble path.
                        LoginPresenter.this.entity = entity;
                        LoginPresenter.this.token = token;
                        showAccountBubble(result, defaultAccount, alias);
                    } else {
                        if (hasAuth) {
                            // Only hasAuth is checked here; the isAppQuickLogin field is left as
                            // it was.
                            updateUserInfo(token, result.data().get(0).getAccount());
                        } else {
                            Activity activity = OperateProvider.getInstance().getActivity();
                            BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
                            EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                            new AccountSelectorDialog(activity, token, entity, result.data(), finishListener).show();
                        }
                    }
                } else {
                    finishListener.onFinished(new AlResult<Void>(3, false, result.message()));
                }

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        });
    }

    /**
     * Builds and shows the default-account banner, then starts the game-account login for account
     * at once. LoginPresenter.this.entity must be set, since its avatar is loaded here. The banner
     * is closed by authenticateDefaultAccount, or by the switch button, which lets the user pick
     * another account.
     */
    public final void showAccountBubble(final AlResult<AccountsModel> result, final String account, String alias) {
        View layout = AlContext.inflate(Res.layout("thee_ope_account_default_bubble"));
        final ImageView ivLoading = (ImageView) layout.findViewById(Res.id("thee_ope_account_default_iv_pcb"));
        // The spinner keeps running until authenticateDefaultAccount swaps in the tick image on
        // success.
        CircleProgressController.apply(ivLoading, Res.getColor(Res.color("thee_color_progress")), 2);
        NetworkImageView ivAvatar = (NetworkImageView) layout.findViewById(Res.id("thee_ope_account_default_bubble"));
        // The same placeholder serves as both the default image and the error image.
        NetworkImageLoader.newInstance(NetworkImageLoader.DoubleCache).url(LoginPresenter.this.entity.getAvatar())
                .extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_account_avatar_default"))
                .errorImageResId(Res.drawable("thee_ope_account_avatar_default"))
                .transformer((BitmapDrawable drawable) -> {
                    // Each loaded bitmap is wrapped in a rounded drawable before it is placed in
                    // the view.
                    Bitmap bitmap = drawable.getBitmap();
                    RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(Res.resource(), bitmap);
                    //圆角半径取位图宽度，显示为圆形头像
                    roundedDrawable.setCornerRadius(bitmap.getWidth());
                    roundedDrawable.setAntiAlias(true);
                    roundedDrawable.setDither(true);
                    return roundedDrawable;
                })
                .into(ivAvatar);
        TextView tvAlias = (TextView) layout.findViewById(Res.id("thee_ope_account_default_tv_account"));
        tvAlias.setText(alias);
        ImageView ivSwitch = (ImageView) layout.findViewById(Res.id("thee_ope_account_default_iv_switch"));


        // Shown at the top, centred horizontally, with the toast animation style.
        final BannerNotification notification = BannerNotification.create().setContentView(layout)
                .setWidth(Res.getDimen(Res.dimen("thee_ope_banner_default_account_width")))
                .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                .setAnimationStyle(android.R.style.Animation_Toast)
                .setAutoDismiss(0L);
        notification.show(true);

        EventReport.reportEvent("account_streamer_exsopure");

        ivSwitch.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // Switching is allowed only once TheeOperate.isLogin() reports true; before that,
                // a toast is shown and nothing else happens.
                if (!TheeOperate.isLogin()) {
                    ActivityExt.toast(Res.string("thee_ope_user_invalid"));
                    return;
                } else {
                    EventId.EventAttribute.module = Res.getString(Res.string("thee_ope_event_id_login_account_select"));
                    EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                    EventId.EventAttribute.action = Res.getString(Res.string("thee_ope_event_id_login_account_switch"));
                    EventReport.reportStreamerClick();

                    // The banner is closed before the account list is fetched again for the change
                    // dialog.
                    notification.dismiss();
                    queryAccounts(LoginPresenter.this.token, new AlListener<AccountsModel>() {
                        @Override
                        public void onFinished(AlResult<AccountsModel> result) {
                            if (result.success()) {
                                AccountChangeDialog dialog = createAccountChangeDialog(result.data());
                                dialog.show();
                            } else {
                                ActivityExt.toast(result.message());
                            }
                        }
                    });
                }
            }
        });

        // Set after the switch listener is attached and before authentication; the failure path of
        // authenticateDefaultAccount overwrites it with the selector label.
        EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_account_default_account"));

        // Uses the shared token field, which the caller must set beforehand;
        // loginWithSelectedAccount does so.
        authenticateDefaultAccount(this.token, account, notification, ivLoading, result.data());

    }


    /**
     * Every account-list query in this class goes through this wrapper.
     */
    public final void queryAccounts(String token, AlListener<AccountsModel> listener) {
        model.fetchGameAccounts(token, listener);
    }


    /**
     * The token comes from the LoginEntity stored in the user provider, not from the token field.
     * When the dialog finishes, the provider's current user info is pushed to ApiAccount, whatever
     * the result.
     */
    public final AccountChangeDialog createAccountChangeDialog(AccountsModel model) {
        LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        PlatformUserInfoEntity userEntity = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
        return new AccountChangeDialog(OperateProvider.getInstance().getActivity(),
                loginEntity.getToken(),
                userEntity,
                model,
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        ApiAccount.setUserInfo(OperateProvider.getInstance().getUserProvider().getUserInfo());
                    }
                });
    }


}
