/*
 * Bridge that JavaScript calls with a JSON request holding name, args and callbacks. It dispatches
 * the request to the speedup, floater or clicker tools or to the loaded configuration, and answers
 * with a JSON string. Query methods fill the returned object directly. Speedup and clicker actions
 * instead receive the callbacks object and the stored host callback, leaving the immediate answer
 * as "{}". invokeCallBack wraps a method name and its arguments into one JSON object for that host
 * callback. A request that fails to parse, or names no known method, also gets "{}".
 */
package com.mivaria.operate.impl;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.support.AlLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperateImplNative implements IOperateNative {
    /**
     * Host callback handed to the speedup and clicker operations and used by invokeCallBack.
     */
    private final IOperate.Callback mCallback;

    public OperateImplNative(IOperate.Callback callback) {
        mCallback = callback;
    }

    @Override
    public String name() {
        // Name this bridge reports for itself; it is also logged when a request throws
        // JSONException.
        return "gameToolNativeApi";
    }

    @Override
    @JavascriptInterface
    public String invoke(String request) {
        String versionSymbol = DLLImplApk.singleton().getVersionSymbol();
        // Starts empty so that branches which only trigger an action still return "{}".
        JSONObject result = new JSONObject();
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        GameTool tool = GameTool.getInstance();
        Floater floater = tool.getFloater();
        try {
            // A malformed request throws here and jumps to the catch, leaving result empty.
            JSONObject json = new JSONObject(request);
            // Null when args is absent; the branches that read schemeId or exit check for null
            // first, while others pass it on as is.
            JSONObject args = json.optJSONObject("args");
            // An empty string when name is missing, which falls through to the default branch.
            String method = json.optString("name");
            AlLog.v("[GT-%s] invoke native method: %s", versionSymbol, json)
            ;
            JSONObject callbacks = json.optJSONObject("callbacks");
            // Read on every call and null until the first successful fetch; the branches that
            // depend on it then answer false, the UNKNOWN engine or an empty result.
            GameToolConf conf = tool.getProvider().getConf();
            switch (method) {
                case "getGameToolSwitch":
                    result = tool.getSwitches();
                    break;
                case "getSpeedupRate":
                    if (conf != null) {
                        // Replaces result with the four speedup fields: SpeedupRate, Speedup,
                        // SpeedDown and isSpeedUp.
                        result = conf.getSpeedupConfigJson();
                    }
                    break;
                case "startSpeedup":
                    // Speedup actions get callbacks and mCallback instead of filling result, so
                    // the immediate answer here is "{}".
                    tool.getSpeedup().startSpeedup(activity, callbacks, args, mCallback);
                    break;
                case "setSpeedupRate":
                    tool.getSpeedup().setSpeedupRate(activity, callbacks, args, mCallback);
                    break;
                case "enterSpeedupMinimalMode":
                    tool.getSpeedup().enterMinimalMode(activity, callbacks, mCallback);
                    break;
                case "exitSpeedupMinimalMode":
                    tool.getSpeedup().exitMinimalMode(activity, callbacks, mCallback);
                    break;
                case "stopSpeedup":
                    tool.getSpeedup().stopSpeedup(activity, callbacks, mCallback);
                    break;
                case "isSpeedupRunning":
                    // Reads the running flag stored in the configuration, not the state of the
                    // speedup object.
                    result.put("isSpeedupRunning", conf != null && conf.speedupConfig.running);
                    break;
                case "isSpeedupMinimalMode":
                    result.put("isSpeedupMinimalMode", conf != null && conf.speedupConfig.minimalMode);
                    break;
                case "getGameEngine":
                    if (conf != null && conf.floaterConfig != null) {
                        result.put("result", conf.floaterConfig.getEngineType());
                    } else {
                        // Without a loaded floater configuration the engine is reported as
                        // UNKNOWN.
                        result.put("result", FloaterConfig.EngineType.UNKNOWN);
                    }
                    break;
                case "startFloatWindow":
                    floater.setEnabled(true);
                    break;
                case "stopFloatWindow":
                    // The floater is disabled first and then released.
                    floater.setEnabled(false);
                    floater.release();
                    break;
                case "isFloatWindowEnable":
                    result.put("result", floater.isFloaterEnabled());
                    break;
                case "isFloatWindowRunning":
                    result.put("result", floater.isScheduled());
                    break;
                case "requestAlertPermission":
                    // requestAlertPermission answers with checkOverlayPermission, while
                    // hasAlertPermission below uses hasOverlayPermission.
                    result.put("result", Floater.checkOverlayPermission(activity));
                    break;
                case "hasAlertPermission":
                    result.put("result", Floater.hasOverlayPermission(activity));
                    break;
                case "isExecuting":
                    result.put("result", tool.getClicker().isBusy());
                    break;
                case "isBeforeExecuting":
                    result.put("result", tool.getClicker().isRecording());
                    break;
                case "getClickerConfig":
                    tool.getClicker().loadConf(args, callbacks, mCallback);
                    break;
                case "getClickerScheme":
                    result.put("result", tool.getClicker().getSchemeJson());
                    break;
                case "enterClickEdit":
                    tool.getClicker().startClick(true);
                    break;
                case "saveScheme":
                    tool.getClicker().saveScheme(args, callbacks, mCallback);
                    break;
                case "enterClickExecute":
                    if (args != null) {
                        // optInt gives 0 when schemeId is missing; without args nothing is
                        // selected.
                        tool.getClicker().selectScheme(args.optInt("schemeId"), false);
                    }
                    break;
                case "deleteScheme":
                    if (args != null) {
                        // Routed to applyScheme with the scheme id, callbacks and host callback;
                        // without args no call is made.
                        tool.getClicker().applyScheme(args.optInt("schemeId"), callbacks, mCallback);
                    }
                    break;
                case "exitClicker":
                    if (args != null) {
                        // exit defaults to false both when args lacks it and when args is null, so
                        // the two branches agree.
                        tool.getClicker().finishScheme(args.optBoolean("exit"));
                    } else {
                        tool.getClicker().finishScheme(false);
                    }
                    break;
                case "isModifyClicker":
                    result.put("result", tool.getClicker().isModified());
                    break;
                case "enterRecordEdit":
                    tool.getClicker().startRecording(true);
                    break;
                case "enterRecordExecute":
                    if (args != null) {
                        tool.getClicker().startSchemeClick(args.optInt("schemeId"));
                    }
                    break;
                case "enterPreview":
                    // args is passed on even when it is null.
                    tool.getClicker().enterPreview(args);
                    break;
                default:
                    AlLog.v("[GT] method '%s' not support", method)
                   ;
                    break;
            }
        } catch (JSONException e) {
            // The bridge name is logged because method is out of scope in this catch.
            AlLog.e(e, "[GT] method '%s' not support", name());
        }
        // Serialized after the catch, so even a failed call returns a valid JSON object.
        String resultJson = result.toString();
        AlLog.v("[GT-%s] end invoke method: %s", versionSymbol, resultJson)
        ;
        return resultJson;
    }


    /**
     * Packs methodName and the given values into {"methodName": ..., "args": [...]} and hands that
     * object to the host callback.
     */
    public void invokeCallBack(String methodName, Object... data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodName", methodName);


            JSONArray jsonArray = new JSONArray();
            // An explicit null array produces an empty args array.
            if (data != null) {
                for (Object obj : data) {
                    jsonArray.put(obj);
                }
            }
            jsonObject.put("args", jsonArray);

            // Exceptions thrown here or while the object is built are swallowed by the catch, so
            // the caller gets no sign of a failed delivery.
            mCallback.onResult(jsonObject);


        } catch (Exception e) {
        }
    }
}
