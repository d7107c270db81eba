/*
 * Drives the game's speed through the engine hooks set up at launch, while the SpeedupConfig
 * reached through GameTool's provider conf holds the rate and the running and minimal-mode flags.
 * The page-facing methods update the config, push the rate with applyRate, and then answer through
 * succeed or fail. Those two wrap the result as a {"methodName", "args"} object for
 * IOperate.Callback, taking the method name from the page's callbacks object. applyRate always
 * records the rate in WebEngineConf first, then sends it to each engine hook that reports itself
 * active.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.CocosJs.CocosSpeedUp;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.dll.WebEnginePreHook;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.GameToolConf;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏加速器：把倍率交给应用启动时装好的引擎加速（网页引擎 WebEnginePreHook、Cocos 引擎 CocosSpeedUp）。
 * 状态保存在 {@link SpeedupConfig} 中；网页端的调用经 callbacks.onSuccess / onFail 回调结果。
 */
public class Speedup {

    /**
     * 应用启动时是否有引擎加速可用
     */
    public boolean isSupported() {
        return WebEngineConf.getInstance().getIsWebSpeedUp() || CocosSpeedUp.isCocosSpeedUp();
    }

    /**
     * Needs both an activity that AlChecker accepts and at least one active engine hook.
     */
    public boolean canSpeedup(Activity activity) {
        return AlChecker.isActivityValid(activity) && isSupported();
    }

    /**
     * 按配置的倍率在启动时开启
     */
    public void startOnLaunch(Activity activity) {
        // Uses the rate already stored in the config, which its constructor clamped, and sends no
        // callback because no page asked for it.
        SpeedupConfig config = getConfig();
        applyRate(config.speedupRate);
        config.running = true;
        ImplEventReport.reportSpeedupExecute();
    }

    /**
     * @param args 可带 "SpeedupRate"，不带时用当前倍率
     */
    public void startSpeedup(Activity activity, JSONObject callbacks, JSONObject args, IOperate.Callback callback) {
        SpeedupConfig config = getConfig();
        if (!canSpeedup(activity)) {
            fail(callbacks, callback, "speedup not supported");
            return;
        }
        // Without the key the stored rate is kept. setRate clamps the value, so with the default
        // limits 20 becomes 10, and it ignores 0, negatives and NaN (optDouble's result for a
        // non-number).
        if (args != null && args.has("SpeedupRate")) {
            config.setRate(args.optDouble("SpeedupRate"));
        }
        applyRate(config.speedupRate);
        config.running = true;
        ImplEventReport.reportSpeedupExecute();
        succeed(callbacks, callback);
    }

    /**
     * 设置倍率；运行中立即生效
     */
    public void setSpeedupRate(Activity activity, JSONObject callbacks, JSONObject args, IOperate.Callback callback) {
        SpeedupConfig config = getConfig();
        // Here a missing key is a failure, unlike startSpeedup, which falls back to the current
        // rate.
        if (args == null || !args.has("SpeedupRate")) {
            fail(callbacks, callback, "SpeedupRate missing");
            return;
        }
        config.setRate(args.optDouble("SpeedupRate"));
        // While stopped only the stored rate changes, and the next start applies it.
        if (config.running) {
            applyRate(config.speedupRate);
        }
        succeed(callbacks, callback);
    }

    public void enterMinimalMode(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        getConfig().minimalMode = true;
        if (callback != null) {
            // only the page's own request is a click; the start-up restore is not
            ImplEventReport.reportMinimalismClick();
        }
        succeed(callbacks, callback);
    }

    public void exitMinimalMode(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        getConfig().minimalMode = false;
        succeed(callbacks, callback);
    }

    /**
     * 恢复原速
     */
    public void stopSpeedup(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        SpeedupConfig config = getConfig();
        // Sends 1.0 to the engines but leaves speedupRate untouched, so a later start resumes the
        // rate the user chose.
        applyRate(SpeedupConfig.NORMAL_RATE);
        config.running = false;
        succeed(callbacks, callback);
    }

    /**
     * 退出登录等场景：恢复原速
     */
    public void release(Activity activity) {
        GameToolConf conf = GameTool.getInstance().getProvider().getConf();
        // The null checks let this run before the conf exists. It does nothing when not running
        // and sends no callback.
        if (conf != null && conf.speedupConfig != null && conf.speedupConfig.running) {
            applyRate(SpeedupConfig.NORMAL_RATE);
            conf.speedupConfig.running = false;
        }
    }

    public final SpeedupConfig getConfig() {
        return GameTool.getInstance().getProvider().getConf().speedupConfig;
    }

    public final void applyRate(double rate) {
        AlLog.v("[GT] speedup rate: %s", rate);
        WebEngineConf.getInstance().setCurrentSpeed(rate);
        if (WebEngineConf.getInstance().getIsWebSpeedUp()) {
            WebEnginePreHook.changewebspeed(rate);
        }
        if (CocosSpeedUp.isCocosSpeedUp()) {
            CocosSpeedUp.changeSpeed(rate);
        }
    }

    public final void succeed(JSONObject callbacks, IOperate.Callback callback) {
        // The reply is the conf's speedup JSON with the live running and minimal-mode flags added.
        // A failed put drops only that flag.
        JSONObject state = GameTool.getInstance().getProvider().getConf().getSpeedupConfigJson();
        try {
            state.put("isSpeedupRunning", getConfig().running);
            state.put("isSpeedupMinimalMode", getConfig().minimalMode);
        } catch (JSONException ignored) {
        }
        // optString gives "" for a missing onSuccess, and invoke treats that, like a null
        // callbacks object, as no callback.
        invoke(callback, callbacks == null ? null : callbacks.optString("onSuccess"), state.toString());
    }

    public final void fail(JSONObject callbacks, IOperate.Callback callback, String message) {
        AlLog.v("[GT] speedup refused: %s", message);
        invoke(callback, callbacks == null ? null : callbacks.optString("onFail"), message);
    }

    /**
     * 与 OperateImplNative.invokeCallBack 相同的格式: {"methodName": name, "args": [value]}
     */
    public final void invoke(IOperate.Callback callback, String methodName, String value) {
        // Without a callback or a method name nothing is sent, and the page gets no answer.
        if (callback == null || methodName == null || methodName.isEmpty()) return;
        try {
            JSONObject json = new JSONObject();
            json.put("methodName", methodName);
            // The value is the single element of args, e.g.
            // {"methodName":"onOk","args":["{...}"]}. The state goes as a JSON string, not as a
            // nested object.
            json.put("args", new JSONArray().put(value));
            callback.onResult(json);
        } catch (JSONException e) {
            AlLog.e(e, "[GT] speedup callback %s failed", methodName);
        }
    }
}
