/*
 * Drives silent login. start optionally shows the protocol re-confirmation and then calls
 * checkStoragePermissions. That method requires both storage permissions to be declared and, on
 * API 23–28, granted or requested, and it ends in dispatchLogin. dispatchLogin tries package
 * login, then vending login, then storage login, and otherwise posts a failure to Login; package
 * login uses the same fallback when it cannot run or fails. Shared state is the conditions object
 * stored by start and the provider's session-active flag, which the permission check sets and
 * storage login reads.
 */
package com.mivaria.operate.account.silent;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.protocol.LoginProtocolModel;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SilentLoginImpl {

    /**
     * Set by start; the later steps dereference it, so start must run first.
     */
    public SilentLoginConditions conditions;

    public void start(SilentLoginConditions conditions ) {

        this.conditions = conditions;

        ConfigModel.Login loginConfig = OperateProvider.getInstance().getConfigModel().login;
        // When this is set, the user must accept the login protocol before any permission check or
        // login.
        boolean reviewProtocolEnabled = loginConfig.reviewProtocolEnabled;

        // 是否需要显示升级协议
        if (reviewProtocolEnabled) { // 开启重新确认协议
            // Records the policy referrer for event reporting before the protocol check runs.
            EventId.EventAttribute.policyReferrer = Res.getString(Res.string("thee_ope_event_id_policy_auth_login"));
            LoginProtocolModel.checkAndShow(OperateProvider.getInstance().getActivity(), new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    if (result.success()) {
                        checkStoragePermissions();

                    } else {
                        // Code 5 from the protocol check force-quits the app; any other failure
                        // becomes a code 1 login failure carrying the protocol message.
                        if (result.code() == 5) {
                            App.forceQuit(OperateProvider.getInstance().getActivity());
                        } else {
                            Login.getInstance().postResult(new AlResult<Void>(1, false, result.message()));
                        }
                    }
                }
            });
        } else { // 未开启重新确认协议，开启预初始化配置
            // Without re-confirmation, pre-init is switched on in the provider before continuing.
            OperateProvider.getInstance().setPreInitEnabled(true);
            checkStoragePermissions();
        }
    }

    public final void dispatchLogin() {
        ConfigModel.Login loginConfig = OperateProvider.getInstance().getConfigModel().login;
        boolean packageEnabled = loginConfig.packageLoginEnabled;
        boolean storageEnabled = loginConfig.storageLoginEnabled;

        // The priority is fixed: package login wins whenever it is enabled, even if vending is
        // available, and storage login also needs the session-active flag.
        if (packageEnabled) {
            startPackageLogin();
        } else if (conditions.isVendingLoginAvailable()) {
            startVendingLogin();
        } else if (storageEnabled && OperateProvider.getInstance().isSessionActive()) {
            startStorageLogin();
        }
        else {
            // Reached when no path applies, e.g. only storage login is enabled but the permission
            // was denied, so the session is inactive.
            Login.getInstance().postResult(new AlResult<Void>(3, false, Res.string("thee_ope_account_validate_login_failure")));
        }
    }

    /**
     * 发起存储登陆
     */
    public void startStorageLogin() {
        EventId.EventAttribute.loginReferrer = Res.getString(Res.string("thee_ope_event_id_login_storage"));
        final StorageLoginSupport support = new StorageLoginSupport();
        EventId.EventAttribute.storageReferrer = Res.getString(Res.string("thee_ope_report_storage_status_sdk"));
        // SDK storage is read first; an empty message sends the read to platform storage and
        // updates the storage referrer to match.
        support.readAccount(StorageLoginSupport.SDK_STORAGE,new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                if (TextUtils.isEmpty(result.message())) {
                    EventId.EventAttribute.storageReferrer = Res.getString(Res.string("thee_ope_report_storage_status_platform"));
                    support.readAccount(StorageLoginSupport.PLATFORM_STORAGE,new AlListener<String>() {
                        @Override
                        public void onFinished(AlResult<String> result) {
                            // The platform read is submitted even when its message is empty.
                            submitStorageAuth(result.message());
                        }
                    });
                    // Returning keeps the empty SDK result from also being submitted.
                    return;
                }
                submitStorageAuth(result.message());
            }
        });
    }

    /**
     * 检测权限
     */
    public final void checkStoragePermissions() {
        /*
         * 1. 判断是否有权限声明
         * 2. 如果开启存储登陆则获取存储权限并登陆
         * 3. 如果没有开启存储登陆则直接登陆
         */
        if (!conditions.hasRequestedPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                || !conditions.hasRequestedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // If either storage permission is not declared, the flow ends here with code 3 and no
            // login attempt, at every API level.
            Login.getInstance().postResult(new AlResult<Void>(3, false, Res.getString(Res.string("thee_ope_account_storage_permission_register"))));
            return;
        }

        // Runtime grants are checked only from API 23 (M) through 28. Levels below 23 and from 29
        // up go straight to login with the session marked active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AlChecker.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    !AlChecker.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // 没有权限
                // Without storage login a missing grant does not matter, so login proceeds and the
                // session-active flag is left unchanged.
                if (!OperateProvider.getInstance().getConfigModel().login.storageLoginEnabled) { // 未开启存储登陆，则直接登陆
                    dispatchLogin();
                    return;
                }
                ConfigModel.StoragePermissionPopup popup = OperateProvider.getInstance().getConfigModel().popups.storagePermission;
                // With no popup config or an empty positive text the system request is made at
                // once; otherwise a confirm dialog comes first, and only its positive button
                // requests.
                if (popup == null || TextUtils.isEmpty(popup.positiveText)) {
                    requestStoragePermission();
                } else {
                    new ConfirmDialog(OperateProvider.getInstance().getActivity(), new AbsDialog.Builder().positiveButton(popup.positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestStoragePermission();
                            dialog.dismiss();
                        }
                    }).title(popup.title), popup.message).show();
                }
            } else {
                // Both permissions are held, so the session is marked active, which storage login
                // needs.
                OperateProvider.getInstance().setSessionActive(true);
                dispatchLogin();
            }
        } else {
            OperateProvider.getInstance().setSessionActive(true);
            dispatchLogin();
        }
    }

    /**
     * 获取授权
     */
    public final void requestStoragePermission() {
        // Opens a translucent OperateActivity that hosts PermissionFragment.
        AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class).fragment(PermissionFragment.class)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .start();
        PermissionFragment.setCallback(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // The session is active only if both permissions were granted, but dispatchLogin
                // runs either way, so a denial can still lead to package or vending login.
                OperateProvider.getInstance().setSessionActive(result.success());
                dispatchLogin();
            }
        });
    }

    /**
     * 商店静默登陆
     */
    public final void startVendingLogin() {
        EventId.EventAttribute.loginReferrer = Res.getString(Res.string("thee_ope_event_id_login_vending"));
        // The result comes from AppSilentLoginFragment and its handler, not from this method.
        AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class).fragment(AppSilentLoginFragment.class)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * 游戏渠道登陆
     */
    public final void startPackageLogin() {
        EventId.EventAttribute.loginReferrer = Res.getString(Res.string("thee_ope_event_id_login_package"));
        LoginPresenter loginPresenter = LoginPresenter.getInstance();
        String vendingId = OperateProvider.getInstance().getVendingId();
        // With no stored vending id the channel request is skipped and the same fallback order as
        // dispatchLogin is used, ending in AlResult.BAD.
        if (TextUtils.isEmpty(vendingId)) {
            if (conditions.isVendingLoginAvailable()) {
                startVendingLogin();
            } else if (OperateProvider.getInstance().getConfigModel().login.storageLoginEnabled && OperateProvider.getInstance().isSessionActive()) {
                startStorageLogin();
            } else {
                Login.getInstance().postResult(AlResult.BAD);
            }
            return;
        }
        OperateProvider.getInstance().setVendingId(vendingId);
        // The shared presenter's finish listener is replaced for this attempt; on failure it falls
        // back to vending, then storage, then BAD.
        loginPresenter.setFinishListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    Login.getInstance().postResult(result);
                } else if (conditions.isVendingLoginAvailable()){
                    startVendingLogin();
                } else if (OperateProvider.getInstance().getConfigModel().login.storageLoginEnabled && OperateProvider.getInstance().isSessionActive()){
                    startStorageLogin();
                } else {
                    Login.getInstance().postResult(AlResult.BAD);
                }

            }
        });
        // Source "2" is sent with the authCode taken from the vending id's JSON.
        loginPresenter.loginWithSource("2", parseAuthCode(vendingId), "KEY_PACKAGE_LOGIN_SOURCE");
    }

    public final void submitStorageAuth(String message) {
        LoginPresenter loginPresenter = LoginPresenter.getInstance();
        loginPresenter.setFinishListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                Login.getInstance().postResult(result);
            }
        });
        // Storage login uses source "3" with the stored message passed through XBoxUtils.decode,
        // and its result is posted as is with no fallback.
        loginPresenter.loginWithSource("3", XBoxUtils.decode(message), "KEY_STORAGE_LOGIN_SOURCE");
    }

    public final String parseAuthCode(String vendingId) {
        // Null input, non-JSON input or JSON without authCode all give ""; e.g. {"authCode":"abc"}
        // gives "abc".
        if (vendingId == null) {
            return "";
        }
        try {
            return new JSONObject(vendingId).optString("authCode", "");
        } catch (JSONException e) {
            return "";
        }
    }
}
