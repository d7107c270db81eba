/*
 * Reports the player's current game role to the server's oauth-setRole endpoint and hands the
 * outcome to a TheeListener. The role fields are merged into the device parameter map along with
 * the user's token and account, and the request is authorised by an MTOKEN header taken from the
 * login entity.
 */
package com.mivaria.operate.main;

import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import java.util.AbstractMap;

import org.json.JSONObject;

class SendRoleInfo {
    public static final String setRoleUrl;
    static {
        setRoleUrl = ApiProvider.BASE_URL + "oauth-setRole";
    }

    /**
     * Expects the user provider to already hold both a login entity and user info, since both
     * tokens are read directly. Blank role fields are still sent: identity fields become an empty
     * string, while level, combat, stage, recharge and guild become -1, e.g. a null role level is
     * sent as "-1".
     */
    public static void send(TheeRoleInfo roleInfo, TheeListener listener) {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginEntity = userProvider.getLoginEntity();
        UserInfoEntity userInfo = userProvider.getUserInfo();
        final AbstractMap params = OperateProvider.getInstance().getDeviceParams();
        params.put("token", userInfo.getToken());
        params.put("guid", userInfo.getAccount());
        params.put("serverId", TextUtils.isEmpty(roleInfo.getServerId()) ? "" : roleInfo.getServerId());
        params.put("serverName", TextUtils.isEmpty(roleInfo.getServerName()) ? "" : roleInfo.getServerName());
        params.put("roleId", TextUtils.isEmpty(roleInfo.getRoleId()) ? "" : roleInfo.getRoleId());
        params.put("roleName", TextUtils.isEmpty(roleInfo.getRoleName()) ? "" : roleInfo.getRoleName());
        params.put("roleLevel", TextUtils.isEmpty(roleInfo.getRoleLevel()) ? "-1" : roleInfo.getRoleLevel());
        params.put("roleCE", TextUtils.isEmpty(roleInfo.getRoleCE()) ? "-1" : roleInfo.getRoleCE());
        params.put("roleStage", TextUtils.isEmpty(roleInfo.getRoleStage()) ? "-1" : roleInfo.getRoleStage());
        params.put("roleRechargeAmount", TextUtils.isEmpty(roleInfo.getRoleRechargeAmount()) ? "-1" : roleInfo.getRoleRechargeAmount());
        params.put("roleGuild", TextUtils.isEmpty(roleInfo.getRoleGuild()) ? "-1" : roleInfo.getRoleGuild());
        // A transport success still reports false unless the body's code is 0; a transport failure
        // reports code 3 with the localized network error text.
        Request.post().header("MTOKEN", loginEntity.getToken()).api(setRoleUrl).body(params).execute(result -> {
            if (result.success()) {
                JSONObject jsonObject = result.data().json();
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("message");
                listener.onResult(code == 0, code, message);
            } else {
                listener.onResult(false, 3, Res.getString(Res.string("thee_network_error_normal")));
            }
        });
    }
}
