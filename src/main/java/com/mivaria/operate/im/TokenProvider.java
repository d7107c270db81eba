/*
 * Fetches IM credentials for a logged-in user. requestToken posts the device parameters plus the
 * uid to the group-auth endpoint, with the login token in the MTOKEN header, and the network layer
 * reports the outcome to the listener as a TokenModel. TokenModel decides whether the response
 * counts as a success and reads the token and uid from it.
 */
package com.mivaria.operate.im;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

class TokenProvider {
    public static void requestToken(String uid, String sid, AlListener<TokenModel>listener)
    {
        Map params = OperateProvider.getInstance().getDeviceParams();
        // The uid is added to the device parameter map from OperateProvider, and that map becomes
        // the request body.
        params.put("uid", uid);
        Request.post().api(ApiProvider.baseUrl + "/" + AUTH_PATH)//拼接url
                .header("MTOKEN", sid)//通过header传递登录信息
                .body(params)//通过请求体传输信息
                .execute(TokenModel.class,listener)
                ;
    }

    public static class TokenModel implements ResponseModel {
        public String token;
        public String uid;

        @Override
        public boolean isSuccess(int status, JSONObject response) {
            // Success needs HTTP 200 plus the JSONLint checks comparing the code field with 0 and
            // requiring a result field.
            return status == HttpURLConnection.HTTP_OK && new JSONLint()
                    .same(0, "code")
                    .exist("result")
                    .on(response);
        }

        @Override
        public void parse(JSONObject response) {
            // Missing fields become empty strings, never null.
            token = response.optString("token", "");
            uid = response.optString("uid", "");
        }

        @Override
        public String toString() {
            // Prints the token under the label value.
            return "TokenModel{" +
                    "value='" + token + '\'' +
                    ", uid='" + uid + '\'' +
                    '}';
        }
    }
    public static final String AUTH_PATH = "player/group/sdk/v2.0/group-auth";

}
