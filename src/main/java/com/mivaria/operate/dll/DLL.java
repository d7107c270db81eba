/*
 * Loads the dynamic implementation package using a strategy name read from persistent settings,
 * with External as the default, and reports the outcome. init times the load. On success it
 * attaches a new DLLProvider to the loaded DLLImplApk and posts a loaded event on the XBus. Every
 * result, success or failure, is then passed to the caller's listener.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.content.Context;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.xbus.XBus;

/**
 * 客户端内建的动态加载入口，默认策略为External
 */
class DLL {

    public static final String STRATEGY_KEY = "key_dll_strategy";

    /**
     * 初始化入口，那个activity可能会被使用
     *
     * @param ac       activity
     * @param listener 处理结果监听器
     */
    public static void init(final Activity ac, final AlListener<DLLImplApk> listener) {
        final long startTime = System.currentTimeMillis();
        AlLog.v("[DLL] ----------- init Operate DLL ------------");
        load(ac, new AlProgress<DLLImplApk>() {
            @Override
            public void onFinished(AlResult<DLLImplApk> result) {
                AlLog.v("[DLL] DLL init consumed: %s(ms), result: %s", System.currentTimeMillis() - startTime, result);
                if (result.success()) {
                    result.data().setProvider(new DLLProvider());
                    // DLL init send to operate
                    XBus.singleton().post(DLLEvent.loaded());
                }
                listener.onFinished(result);
            }
        });
    }

    public static void load(Context ctx, AlProgress<DLLImplApk> progress) {
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no LoadStrategy
        // constant.
        LoadStrategy.valueOf(getStrategy()).load(ctx, progress);
    }

    public static String getStrategy() {
        String s = PublicSetting.get(STRATEGY_KEY, LoadStrategy.External.name());
        AlLog.v("[DLL] Use strategy %s", s);
        return s;
    }
}
