/*
 * Fetches the login popup configuration. It posts the device parameters plus the key
 * sdk_popup_login to the label-single API and hands a parsed LoginConfigModel to the listener.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;

import java.util.AbstractMap;

/**
 * 远程配置，负责通知登录方式弹窗按何顺序展现
 *
 */
public class LoginDialogConfigModel {

    public static final String POPUP_CONFIG_URL = ApiProvider.BASE_URL + "label-single";

    /**
     * 拉取登录弹窗配置
     *
     * @param listener 配置结果
     */
    public static void fetchLoginConfig(AlListener<LoginConfigModel> listener) {
        AbstractMap params = OperateProvider.getInstance().getDeviceParams();
        // LoginModel.fetchAccountTips posts to the same address with a different key and parses
        // the reply as AccountTipsModel.
        params.put("key", "sdk_popup_login");
        Request.post()
                .api(POPUP_CONFIG_URL)
                .body(params)
                .execute(LoginConfigModel.class, listener);
    }
}
