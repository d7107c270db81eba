/*
 * Wraps the passport, info and label-single HTTP APIs used by login. Each method builds a
 * parameter map, sends it through Request and hands the parsed entity or raw Response to the
 * caller's listener. The credential logins and sendSmsCode identify the game with game_key.
 * Methods taking an mtoken send it as the MTOKEN header. loginByCode and fetchClientCode also
 * attach a device_info JSON with udid, screen size, model and CPU model.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;

import com.mivaria.operate.account.CpuModelProvider;
import com.mivaria.operate.account.accountslector.AccountTipsModel;
import com.mivaria.operate.account.accountslector.AccountsModel;
import com.mivaria.operate.account.accountslector.CreateAccountModel;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

import java.util.AbstractMap;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 *
 */
public class LoginModel {

    public static final String SMS_SEND_URL = buildPassportApi("sms-send");
    public static final String SMS_LOGIN_URL = buildPassportApi("sms-login");
    public static final String CLIENT_GRANT_URL = buildPassportApi("client-grant");
    public static final String PASSWORD_LOGIN_URL = buildPassportApi("password-login");
    public static final String ONEKEY_LOGIN_URL = buildPassportApi("onekey-login");
    public static final String GAME_ACCOUNTS_URL = buildPassportApi("game-accounts");

    public static final String USER_DETAIL_URL = ApiProvider.buildApi("info", "user-detail");
    public static final String GAME_LOGIN_URL = buildPassportApi("game-login");
    public static final String GAME_CREATE_URL = buildPassportApi("game-create");
    public static final String CLIENT_LOGIN_URL = buildPassportApi("client-login");
    public static final String GAME_SET_DEFAULT_URL = buildPassportApi("game-setDefault");
    public static final String CLIENT_CODE_URL = buildPassportApi("client-code");
    /**
     * Same address as LoginDialogConfigModel.POPUP_CONFIG_URL; fetchAccountTips posts to it with
     * the key sdk_popup_maxsub.
     */
    public static final String LABEL_SINGLE_URL = ApiProvider.BASE_URL + "label-single";

    /**
     * Builds URLs under the passport module. The static URL constants above call it during class
     * initialization.
     */
    public static String buildPassportApi(String apiName) {
        return ApiProvider.buildApi("passport", apiName);
    }

    /**
     * 发起登录
     *
     * @param way      快登类型
     * @param code     授权码
     * @param listener 登录结果
     */
    public void loginByCode(String way, String code, AlListener<LoginEntity> listener) {
        // Exchanges an authorization code for a login. way is sent unchanged, and the reply is
        // parsed as LoginEntity.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("game_key", TheeOperate.getOptions().getGameId());
        mapParams.put("way", way);
        mapParams.put("code", code);
        JSONObject deviceInfo = new JSONObject();
        // device_info is sent as a JSON string field in the form body. A JSONException keeps
        // whatever keys were already added.
        try {
            deviceInfo.put("udid",OperateProvider.getInstance().parseUdid());

            // The screen size is read from the provider's current activity, not from a passed-in
            // context.
            Activity activity = OperateProvider.getInstance().getActivity();
            String screen;
            // The order depends on the configured orientation. With a real width of 1080 and
            // height of 2340, portrait sends 1080x2340 and landscape sends 2340x1080.
            if(TheeOperate.getOptions().isPortrait()){
                screen = Res.getRealWidth(activity)+"x"+Res.getRealHeight(activity);
            } else {
                screen = Res.getRealHeight(activity)+"x"+Res.getRealWidth(activity);
            }
            deviceInfo.put("screen", screen);
            deviceInfo.put("model",Device.Model);
            deviceInfo.put("cpu_model",CpuModelProvider.getCpuModel());

        } catch (JSONException ignored) {
        }
        mapParams.put("device_info",deviceInfo.toString());
        Request.post()
                .body(mapParams)
                .api(CLIENT_LOGIN_URL)
                .execute(LoginEntity.class, listener);
    }

    /**
     * 运营商一键登录
     *
     * @param uid         用户标识序列号
     * @param accessToken 授权码
     * @param listener    登录结果
     */
    public void loginOneKey(String uid, String accessToken, AlListener<LoginEntity> listener) {
        // Sends the same parameters as grantClientAccess (game_key, uid, access_token); only the
        // endpoint differs.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("game_key", TheeOperate.getOptions().getGameId());
        mapParams.put("uid", uid);
        mapParams.put("access_token", accessToken);
        Request.post()
                .api(ONEKEY_LOGIN_URL)
                .body(mapParams)
                .execute(LoginEntity.class, listener);
    }

    /**
     * message login
     *
     * @param mobile   phone
     * @param code     sms code
     * @param listener callback
     */
    public void loginBySms(String mobile, String code, AlListener<LoginEntity> listener) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("game_key", TheeOperate.getOptions().getGameId());
        mapParams.put("mobile", mobile);
        mapParams.put("code", code);
        Request.post()
                .api(SMS_LOGIN_URL)
                .body(mapParams)
                .execute(LoginEntity.class, listener);
    }

    /**
     * 发送手机验证码
     *
     * @param mobile   手机
     * @param listener 发送结果
     */
    public void sendSmsCode(String mobile, AlListener<SmsModel> listener) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("game_key", TheeOperate.getOptions().getGameId());
        mapParams.put("mobile", mobile);
        Request.post()
                .api(SMS_SEND_URL)
                .body(mapParams)
                .execute(SmsModel.class, listener);
    }

    /**
     * 密码登录
     *
     * @param username username
     * @param password password
     * @param listener callback
     */
    public void loginByPassword(String username, String password, AlListener<LoginEntity> listener) {
        // The username and password go as form fields in the POST body.
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("game_key", TheeOperate.getOptions().getGameId());
        mapParams.put("username", username);
        mapParams.put("password", password);
        Request.post()
                .api(PASSWORD_LOGIN_URL)
                .body(mapParams)
                .execute(LoginEntity.class, listener);
    }

    /**
     * 客户端授权登录
     *
     * @param uid         id
     * @param accessToken token
     * @param listener    结果回调
     */
    public void grantClientAccess(String uid, String accessToken, AlListener<LoginEntity> listener) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("game_key", TheeOperate.getOptions().getGameId());
        mapParams.put("uid", uid);
        mapParams.put("access_token", accessToken);
        Request.post()
                .api(CLIENT_GRANT_URL)
                .body(mapParams)
                .execute(LoginEntity.class, listener);
    }

    /**
     * Logs into one game account using the MTOKEN header. Unlike the credential logins it sends no
     * game_key, and the reply is parsed as UserInfoEntity.
     */
    public void loginGameAccount(String mtoken, String account, AlListener<UserInfoEntity> listener) {
        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("account", account);
        Request.post()
                .header("MTOKEN", mtoken)
                .api(GAME_LOGIN_URL)
                .body(mapParams)
                .execute(UserInfoEntity.class, listener);
    }

    public void fetchClientCode(String mtoken, AlListener<String> listener) {
        // Returns without calling the listener when the client-code feature is off or no session
        // is active, so callers get no callback in those cases.
        boolean reuse = OperateProvider.getInstance().getConfigModel().features.clientCodeEnabled;
        if (!reuse) return;
        boolean sessionActive = OperateProvider.getInstance().isSessionActive();
        if (!sessionActive) return;

        HashMap<String, String> mapParams = new HashMap<>();
        mapParams.put("game_key", TheeOperate.getOptions().getGameId());
        mapParams.put("way", "3");
        // Builds the same device_info payload as loginByCode.
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("udid", OperateProvider.getInstance().parseUdid());
            Activity activity = OperateProvider.getInstance().getActivity();
            String screen;
            if(TheeOperate.getOptions().isPortrait()) {
                screen = Res.getRealWidth(activity) + "x" + Res.getRealHeight(activity);
            } else {
                screen = Res.getRealHeight(activity) + "x" + Res.getRealWidth(activity);
            }
            deviceInfo.put("screen", screen);
            deviceInfo.put("model",Device.Model);
            deviceInfo.put("cpu_model",CpuModelProvider.getCpuModel());
        } catch (JSONException ignored) {
        }
        mapParams.put("device_info",deviceInfo.toString());
        // The token is sent both in the body and as the MTOKEN header.
        mapParams.put("MTOKEN", mtoken);
        Request.post()
                .header("MTOKEN", mtoken)
                .api(CLIENT_CODE_URL)
                .body(mapParams)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // The raw Response is read here instead of a model class. On success the
                        // code is taken from the result object and wrapped as an OK result, and a
                        // missing code arrives as an empty string. Failures and a missing result
                        // object produce no callback.
                        if (result.success()) {
                            JSONObject resultJson = result.data().json().optJSONObject("result");
                            if (null != resultJson) {
                                String code = resultJson.optString("code");
                                listener.onFinished(new AlResult<String>(AlResult.OK, code));
                            }
                        }
                    }
                });
    }

    /**
     * GET with only the MTOKEN header; the reply is parsed as PlatformUserInfoEntity.
     */
    public void fetchPlatformUserInfo(String mtoken, AlListener<PlatformUserInfoEntity> listener) {
        Request.get()
                .header("MTOKEN", mtoken)
                .api(USER_DETAIL_URL)
                .execute(PlatformUserInfoEntity.class, listener);
    }

    /**
     * Posts without a body, so the MTOKEN header is the only input.
     */
    public void createGameAccount(String mtoken, AlListener<CreateAccountModel> listener) {
        Request.post()
                .header("MTOKEN", mtoken)
                .api(GAME_CREATE_URL)
                .execute(CreateAccountModel.class, listener);
    }

    public void fetchAccountTips(AlListener<AccountTipsModel> listener) {
        // Starts from the device parameter map and adds the popup key, in the same way as
        // LoginDialogConfigModel.fetchLoginConfig.
        AbstractMap params = OperateProvider.getInstance().getDeviceParams();
        params.put("key", "sdk_popup_maxsub");
        Request.post()
                .api(LABEL_SINGLE_URL)
                .body(params)
                .execute(AccountTipsModel.class, listener);
    }

    public void fetchGameAccounts(String mtoken, AlListener<AccountsModel> listener) {
        HashMap<String, String> params = new HashMap<>();
        // The token is passed both as a parameter and as the MTOKEN header.
        params.put("MTOKEN", mtoken);
        Request.get()
                .header("MTOKEN", mtoken)
                .api(GAME_ACCOUNTS_URL)
                .body(params)
                .execute(AccountsModel.class, listener);
    }

    /**
     * Posts the account id with the device parameters. When cancel is true the body also carries
     * action=cancel; otherwise that key is left out. The raw Response goes to the listener without
     * parsing.
     */
    public void setDefaultAccount(String mtoken, String accountId, boolean cancel, AlListener<Response> listener) {
        AbstractMap params = OperateProvider.getInstance().getDeviceParams();
        params.put("accountId", accountId);
        if(cancel){
            params.put("action","cancel");
        }
        Request.post()
                .header("MTOKEN", mtoken)
                .api(GAME_SET_DEFAULT_URL)
                .body(params)
                .execute(listener);
    }
}
