/*
 * Holds a process-wide adult flag and refreshes it by posting device parameters and the login
 * token to the adult-status endpoint. Anti-addiction code reads the flag through isAdult to skip
 * checks for adults.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

/**
 * 这是一个提供成年状态的类
 *
 */
public class AdultStatusProvider {

    /**
     * 成年状态
     */
    public static boolean adult = false;
    /**
     * 成年状态查询的URL地址
     */
    public static final String adultStatusUrl = ApiProvider.BASE_URL + "oauth-isAdult";

    public static void queryAdultStatus(final AlListener<Boolean> listener) {

        ChainedMap map = OperateProvider.getInstance().getDeviceParams();
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        // With no login entity the token header is still sent, as an empty value.
        Request.post().api(adultStatusUrl).body(map).header("MTOKEN", provider.getLoginEntity() == null ? "" : provider.getLoginEntity().getToken()).execute(JSONModel.class, result -> {
            // Only a successful response changes the flag: code 0 means adult, any other code
            // non-adult. On failure the previous value is kept, yet the listener still gets OK
            // with that cached value.
            if (result.success()) adult = result.code() == 0;
            listener.onFinished(new AlResult<>(AlResult.OK, adult));
        });
    }

    public static boolean isAdult() {
        return adult;
    }
}
