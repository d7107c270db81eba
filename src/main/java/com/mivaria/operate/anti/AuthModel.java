/*
 * Sends real-name data or the channel id to two POST endpoints. Each request is authenticated with
 * the logged-in user's token in the MTOKEN header, and the reply is parsed as a CommitEntity for
 * the listener. Both methods need a login entity, because its token is read without a check.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.anti.entity.CommitEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

public class AuthModel {

    public static final String REALNAME_EDIT_API =
            ApiProvider.buildApi("info", "realname-edit");
    public static final String REALNAME_CHANNEL_API =
            ApiProvider.buildApi("info", "realname-channel");

    /**
     * Posts realname and idcard as body fields exactly as given; the parsed result reaches the
     * listener through execute.
     */
    public static void commitRealname(final String realname, final String idcard, final AlListener<CommitEntity> listener) {
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        HashMap<String, String> params = new HashMap<>();
        params.put("realname", realname);
        params.put("idcard", idcard);
        Request.post()
                .header("MTOKEN", provider.getLoginEntity().getToken())
                .api(REALNAME_EDIT_API)
                .body(params)
                .execute(CommitEntity.class, listener);
    }

    /**
     * Posts the provider's channel id under the key channel.
     */
    public static void submitChannel(AlListener<CommitEntity> listener) {
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        HashMap<String, String> params = new HashMap<>();
        params.put("channel", OperateProvider.getInstance().getChannelId());
        Request.post()
                .header("MTOKEN", provider.getLoginEntity().getToken())
                .api(REALNAME_CHANNEL_API)
                .body(params)
                .execute(CommitEntity.class, listener);
    }
}
