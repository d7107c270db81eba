/*
 * Reads the login section of the provider's config to decide which silent login paths may run, and
 * inspects the app's own package info for declared permissions. SilentLoginImpl uses these checks
 * to choose and gate its login paths.
 */
package com.mivaria.operate.account.silent;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;

public class SilentLoginConditions {
    public static final int SILENT_LOGIN_CODE = 100103;

    public boolean isSilentLoginEnabled() {
        ConfigModel.Login loginConfig = OperateProvider.getInstance().getConfigModel().login;
        boolean packageLoginEnabled = loginConfig.packageLoginEnabled;
        boolean storageLoginEnabled = loginConfig.storageLoginEnabled;
        // This is true if any path is switched on: package login, an available vending login, or
        // storage login. Storage login here does not consider the session-active flag.
        return packageLoginEnabled || isVendingLoginAvailable() || storageLoginEnabled;
    }

    public boolean isVendingLoginAvailable() {
        ConfigModel.Login.VendingLogin vendingLoginConfig = OperateProvider.getInstance().getConfigModel().login.vendingLogin;

        if (vendingLoginConfig == null) return false;

        // 商店凭证登录是否开启
        if (!vendingLoginConfig.enabled) return false;

        // Android sdk 版本限制
        int sdkLimit = vendingLoginConfig.sdkLimit;
        // A limit of 0 means no limit; otherwise the limit is exclusive, e.g. a limit of 29
        // rejects API 29 and above and allows 28.
        if (sdkLimit != 0 && Build.VERSION.SDK_INT >= sdkLimit) return false;

        // SdkInt黑名单和设备黑名单
        if (vendingLoginConfig.sdkBlacklist.contains(Build.VERSION.SDK_INT)) return false;

        // Vending login passes only if the device model from the provider is not in the device
        // blacklist.
        return !vendingLoginConfig.deviceBlacklist.contains(OperateProvider.getInstance().getDeviceModel());
    }

    public boolean hasRequestedPermission(String permission) {
        try {
            Context appContext = AlContext.appContext();
            PackageManager pm = appContext.getPackageManager();
            // These are the permissions declared in the manifest, not the ones granted at runtime.
            String[] requestPermissions = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requestPermissions != null) {
                for (String requestPermission : requestPermissions) {
                    if (requestPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives false, the same as an undeclared permission.
            e.printStackTrace();
        }
        return false;
    }
}
