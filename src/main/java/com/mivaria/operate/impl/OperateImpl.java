/*
 * Host-facing entry point that routes a method name to the shared GameTool. Only newImplNative and
 * getSpeedupState return objects (the bridge and a JSON state). Every other known method, and any
 * unknown name, returns the string "{}" after its action, so the return value does not distinguish
 * success from an unsupported name.
 */
package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlLog;

public class OperateImpl implements IOperate {
    public OperateImpl() {
    }

    @Override
    public Object invoke(Args args) {
        String versionSymbol = DLLImplApk.singleton().getVersionSymbol();
        Activity gameActivity = DLLImplApk.singleton().getProvider().gameActivity();
        AlLog.v("[DLLImpl %s] invoke method: %s, game activity: %s", versionSymbol, args, gameActivity)
        ;
        String method = args.method();
        // A null method name would throw NullPointerException from this string switch.
        switch (method) {
            case "newImplNative":
                return GameTool.getInstance().createNativeApi(args);
            case "initImpl":
                // Returns before the configuration arrives; the outcome reaches args.callback()
                // later as 0 or 3.
                GameTool.getInstance().init(args.activity(), args.callback());
                break;
            case "destroyImpl":
                GameTool.getInstance().releaseTools(args.activity());
                break;
            case "destroyClicker":
                GameTool.getInstance().destroyClicker();
                break;
            case "forceShowHideFloatWindow":
                if (GameTool.getInstance().getFloater() != null) {
                    // Replays the floater's resume handling for the supplied activity.
                    GameTool.getInstance().getFloater().onActivityResumed(args.activity());
                }
                break;
            case "getSpeedupState":
                return GameTool.getInstance().getSpeedupState();
            default:
                AlLog.v("[DLLImpl] method '%s' not support", method);
                break;
        }

        return "{}";
    }
}
