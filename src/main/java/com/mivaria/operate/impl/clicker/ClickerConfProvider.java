/*
 * Fetches the clicker tool configuration and reports it to a caller as a JSON method-call payload.
 * When the refresh flag is set, loadConf posts the device body, the token and tool_type "clicker"
 * to the tool-conf endpoint. It stores the parsed ClickerConfig in the shared game config and then
 * answers the callback. Without the flag it answers at once from the config already stored.
 * refresh runs the fetching path with no callback, so it only updates the stored config.
 */
package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickerConfProvider {
    /**
     * Built once, when the class loads, from the provider's apiStk value with "tool-conf"
     * appended.
     */
    public static final String toolConfUrl = DLLImplApk.singleton().getProvider().apiStk() + "tool-conf";

    public void refresh() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("refresh", true);
            loadConf(jsonObject, null, null);
        } catch (JSONException e) {
            AlLog.e(e, "this is a clicker refresh exception: %s", e.getMessage());
        }
    }

    /**
     * On the refresh path the callback fires later, only on a successful response and only when
     * callback is non-null. A failed request leaves the stored config unchanged and never calls
     * back. resolve supplies the callback method name under "onSuccess".
     */
    public void loadConf(JSONObject jsonObject, JSONObject resolve, IOperate.Callback callback) {
        if (jsonObject.optBoolean("refresh")) {
            HashMap body = DLLImplApk.singleton().getProvider().devBody();
            body.put("token", DLLImplApk.singleton().getProvider().getToken());
            body.put("tool_type", "clicker");
            Request.post().api(toolConfUrl).body(body).execute(ClickerConfig.class, result -> {
                if (result.success()) {
                    // Stored in the shared config, where EventClickerProvider later looks up saved
                    // schemes by id.
                    GameTool.getInstance().getProvider().getConf().clickerConfig = result.data();
                    if (callback != null) {
                        invokeCallback(callback, resolve.optString("onSuccess"), GameTool.getInstance().getProvider().getConf().clickerConfig.toString());
                    }
                }
            });
        } else {
            invokeCallback(callback, resolve.optString("onSuccess"), GameTool.getInstance().getProvider().getConf().clickerConfig.toString());
        }
    }

    /**
     * Wraps one string result as a call description, for example methodName "done" gives
     * {"methodName":"done","args":["<config text>"]}. The config travels as a string element, not
     * as a nested object. Any Throwable from building or delivering the payload, including a null
     * callback, is logged and not rethrown.
     */
    public final void invokeCallback(IOperate.Callback callback, String methodName, String result) {
        try {
            JSONObject chainCallback = new JSONObject();
            chainCallback.put("methodName", methodName);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(result);
            chainCallback.put("args", jsonArray);
            callback.onResult(chainCallback);
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker callback exception: %s", e.getMessage());
        }
    }
}
