/*
 * Posts the device body plus token to the tool-conf endpoint and keeps the last successfully
 * parsed configuration in conf. Whether or not the request succeeds, the callback then receives
 * whatever conf currently holds.
 */
package com.mivaria.operate.impl;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

public class GameToolProvider {
    /**
     * Built once at class initialization from the DLL provider's base, so that provider must be
     * ready before this class is first used.
     */
    public static final String toolConfApi = DLLImplApk.singleton().getProvider().apiStk() + "tool-conf";
    public GameToolConf conf;
    public GameToolProvider() {
    }
    public interface Callback {

        void onConfLoaded(GameToolConf conf);
    }
    public void fetchConf(final Callback callback) {
        HashMap<String, String> params = DLLImplApk.singleton().getProvider().devBody();
        params.put("token", DLLImplApk.singleton().getProvider().getToken());
        Request.post()
                .api(toolConfApi)
                .body(params)
                .execute(GameToolConf.class, new AlListener<GameToolConf>() {
                    @Override
                    public void onFinished(AlResult<GameToolConf> result) {
                        // On failure conf keeps any earlier value, so the callback gets the
                        // previous configuration or null rather than an error.
                        if (result.success()) {
                            conf = result.data();
                        }
                        callback.onConfLoaded(conf);
                    }
                });
    }
    public GameToolConf getConf() {
        return conf;
    }
}
