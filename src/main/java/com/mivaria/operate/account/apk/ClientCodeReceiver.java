/*
 * Gets a client code for the logged-in user from the passport client-code API, keeping the last
 * code, its expiry and the uid in static fields shared across calls. When the cache check passes,
 * the cached code is returned without a request. Otherwise it posts the game key, a fixed way
 * value, the login token and a JSON device description, stores the code and expiry from the reply,
 * and reports OK with the code. Any failure, or a reply without result, reports BAD with an empty
 * string.
 */
package com.mivaria.operate.account.apk;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.CpuModelProvider;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientCodeReceiver {
    public static String cachedUid = "";
    public static String cachedCode;
    public static long expireAt;

    /**
     * time is in seconds since the epoch, so the millisecond clock is divided by 1000; with
     * expireAt 1000 and the current time 1001 s, the code counts as expired.
     */
    public static boolean isExpired(long time) {
        return time < System.currentTimeMillis() / 1000L;
    }

    public static void fetchClientCode(AlListener<String> finish) {
        String uid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
        if (!TextUtils.isEmpty(cachedCode)
                && !isExpired(expireAt)
                && TextUtils.isEmpty(uid)
                && cachedUid.equals(uid)) {
            finish.onFinished(new AlResult<>(AlResult.OK, cachedCode));
            return;
        }
        // The uid is recorded before the request, so it changes even when the request then fails.
        cachedUid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();

        String API = ApiProvider.getApi("passport", "client-code");
        Map<String, String> params = new HashMap<>();
        params.put("game_key", TheeOperate.getOptions().getGameId());
        params.put("way", "11");
        JSONObject json = new JSONObject();
        try {

            json.put("udid", OperateProvider.getInstance().getUdid());
            Activity act = OperateProvider.getInstance().getActivity();
            // Screen size is written as width x height in portrait and height x width otherwise; a
            // portrait 1080 by 2340 screen gives "1080x2340".
            json.put("screen", TheeOperate.getOptions().isPortrait()
                    ? (Res.getRealWidth(act) + "x" + Res.getRealHeight(act))
                    : (Res.getRealHeight(act) + "x" + Res.getRealWidth(act)));
            json.put("model", Device.Model);
            json.put("cpu_model", CpuModelProvider.getCpuModel());
        } catch (JSONException ignored) { }

        LoginEntity entity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        params.put("device_info", json.toString());
        // The login token is sent both as a body parameter and as the MTOKEN header.
        params.put("MTOKEN", entity.getToken());
        Request.post()
                .header("MTOKEN", entity.getToken())
                .api(API)
                .body(params).execute(clientCodeResult -> {
            if (clientCodeResult.success()) {
                JSONObject result = clientCodeResult.data().json().optJSONObject("result");
                if (result != null) {
                    cachedCode = result.optString("code");
                    // expireAt is read in seconds, matching isExpired; a missing expire_at gives
                    // 0, which isExpired treats as already expired.
                    expireAt = result.optLong("expire_at");
                    finish.onFinished(new AlResult<>(AlResult.OK,
                            cachedCode));
                } else {
                    finish.onFinished(new AlResult<>(AlResult.BAD, ""));
                }
            } else {
                finish.onFinished(new AlResult<>(AlResult.BAD, ""));
            }
        });
    }
}
