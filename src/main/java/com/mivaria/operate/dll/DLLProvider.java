/*
 * Gives the implementation a fixed set of host services by delegating to SDK singletons:
 * ApiProvider for the API base, OperateProvider for device parameters, user token, uid and bound
 * activity, FabController for the floating ball, and Tracker for events. Screen-related methods go
 * through gameActivity. That method prefers the activity recorded by DLLImplApk.onGameStart and
 * falls back to the SDK's activity when the recorded one is gone or finishing. The only state kept
 * here is the app state callback that the implementation registers.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宿主（SDK）提供给动态实现（impl）的能力：接口地址、设备参数与用户信息、游戏界面、悬浮球、事件上报、
 * 前后台回调。由 {@link DLL#init} 在加载成功后设置到 {@link DLLImplApk}。
 */
public class DLLProvider {

    public AppStateCallback appStateListener;

    /**
     * 游戏工具接口的前缀，如 {domain}/stk/sdk/v1.0/，后接 "tool-conf" 等
     */
    public String apiStk() {
        return ApiProvider.apiBase;
    }

    /**
     * 公共设备参数（新的可修改副本）
     */
    public HashMap<String, String> devBody() {
        // The copy lets the impl add request fields without changing the SDK's shared map.
        return new HashMap<>(OperateProvider.getInstance().getDeviceParams());
    }

    public String getToken() {
        return OperateProvider.getInstance().getUserProvider().getUserInfo().getToken();
    }

    public String getUid() {
        return OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
    }

    /**
     * 游戏界面：游戏开始时通知的界面优先，否则为 SDK 绑定的界面
     */
    public Activity gameActivity() {
        Activity activity = DLLImplApk.singleton().getGameActivity();
        // The weak reference may have been cleared, or the game screen may be closing; in either
        // case the SDK-bound activity is used.
        if (activity == null || activity.isFinishing()) {
            activity = OperateProvider.getInstance().getActivity();
        }
        return activity;
    }

    public boolean isPortrait() {
        // Depends on gameActivity returning a non-null activity.
        return gameActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 游戏内容区（android.R.id.content）的宽高，尚未布局时为屏幕宽高
     */
    public Pair<Integer, Integer> getContentSize() {
        Activity activity = gameActivity();
        View content = activity.findViewById(android.R.id.content);
        // Before the first layout pass the content view reports a size of 0, so both width and
        // height must be positive to be trusted.
        if (content != null && content.getWidth() > 0 && content.getHeight() > 0) {
            return Pair.create(content.getWidth(), content.getHeight());
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Falls back to the display metrics in pixels.
        return Pair.create(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 挂在游戏界面上的悬浮窗参数（每次新建）：左上角定位、不抢焦点、透明
     */
    public WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A panel window is layered on an application window rather than being a system-wide
        // overlay.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.format = PixelFormat.TRANSLUCENT;
        // Not focusable and not touch-modal, so key input and touches outside the window still
        // reach the game.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.gravity = Gravity.TOP | Gravity.START;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = 0;
        params.y = 0;
        return params;
    }

    public boolean fabDialogShow() {
        return FabController.getInstance().isDialogShowing();
    }

    /**
     * 悬浮球下次打开的页面；空串恢复为配置中的默认页面
     */
    public void fabReset(String url) {
        FabController.getInstance().setTitle(url);
    }

    /**
     * 在悬浮球的页面中打开地址
     */
    public void showUrl(String url) {
        FabController.getInstance().openUrl(url);
    }

    /**
     * @param eventId 事件 id
     * @param props   事件属性（JSON 对象文本）
     */
    public void reportEvent(String eventId, String props) {
        TrackEvent event = Tracker.make(eventId);
        try {
            JSONObject json = new JSONObject(props);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt keeps each value's JSON type (numbers, booleans, nested objects) instead of
                // turning it into text.
                event.put(key, json.opt(key));
            }
        } catch (JSONException e) {
            // Text that is not valid JSON fails in the constructor, so the event is committed with
            // no properties.
            AlLog.e(e, "[DLL] bad event properties of %s: %s", eventId, props);
        }
        event.commit();
    }

    /**
     * impl 注册的前后台回调，由 {@link DLLHelper} 转发
     */
    public void setAppStateListener(AppStateCallback listener) {
        // DLLHelper reads this field to forward foreground and background changes; a later call
        // replaces the earlier listener.
        this.appStateListener = listener;
    }

    public AppStateCallback getAppStateListener() {
        return appStateListener;
    }
}
