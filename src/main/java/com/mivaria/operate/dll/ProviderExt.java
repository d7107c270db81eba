package com.mivaria.operate.dll;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.track.TrackEvent;

import org.json.JSONObject;

/**
 * 从服务端检查并下载的外部 plugin
 */

class ProviderExt {
    public static final String checkApi = ApiProvider.apiBase + "dll-check";

    public ProviderExt() {}

    public static class DescriptorExt extends Descriptor implements ResponseModel, TrackEvent.Property {
        public String artUrl;

        @Override
        public boolean isSuccess(int code, JSONObject payload) {
            return 200 == code && new JSONLint().same(0, "code").notEmpty("result").on(payload);
        }

        @Override
        public void parse(JSONObject payload) {
            sdk = payload.optString("sdk");
            versionName = payload.optString("versionName");
            versionCode = payload.optInt("versionCode");
            createdAt = payload.optString("createdAt");
            implApk = payload.optString("implApk");
            implPkg = payload.optString("implPkg");
            implClass = payload.optString("implClass");
            artSize = payload.optLong("artSize");
            artMd5 = payload.optString("artMd5");
            artUrl = payload.optString("artUrl");
            workspace = "external";
        }

        @Override
        public String toString() {
            return "DescriptorExt{" +
                    "createdAt='" + createdAt + '\'' +
                    ", artUrl='" + artUrl + '\'' +
                    ", artSize=" + artSize +
                    "} " + super.toString();
        }

        @Override
        public Object value() {
            return new ChainedMap<String, String>()
                    .chain("sdk", sdk)
                    .chain("versionName", versionName)
                    .chain("versionCode", String.valueOf(versionCode))
                    .chain("createdAt", createdAt)
                    .chain("artMd5", artMd5)
                    .chain("artSize", String.valueOf(artSize))
                    .chain("artUrl", artUrl)
                    .chain("implApk", implApk)
                    .chain("implPkg", implPkg)
                    .chain("implClass", implClass)
                    .chain("workspace", workspace)
                    .jsonfy();
        }
    }

    public static void checkExternalDll(final String version, final AlProgress<Descriptor> callback) {
        AlLog.v("[DLL] check external dll version");
        final ChainedMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
        params.chain("sdk", "operate")
                .chain("interfaceClass", IOperate.class.getName())
                .chain("toMatch", String.valueOf(286));
        final Request request = Request.post().api(checkApi).body(params);
        request.execute(DescriptorExt.class, new AlListener<DescriptorExt>() {
            @Override
            public void onFinished(final AlResult<DescriptorExt> checkResp) {
                AlLog.v("[DLL] check external dll: %s", checkResp);
                final DLLTrack checkTrack = DLLTrack.forCheckVersion(version).put("url", request.url());
                if (checkResp.success()) {
                    final DescriptorExt ext = checkResp.data();
                    checkTrack.withDescriptor(ext).reportResult(checkResp);
                    final DLLTrack downloadTrack = DLLTrack.forDownloadApk(version).withDescriptor(ext);
                    AlLog.v("[DLL] parse external dll version: %s", ext);
                    new Thread(new DLLDownload(ext, new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> dlResult) {
                            AlLog.v("[DLL] download external dll: %s", dlResult);
                            callback.onFinished(new AlResult<>(dlResult, ext));
                            downloadTrack.reportResult(dlResult);
                        }
                    })).start();
                } else {
                    checkTrack.reportResult(checkResp);
                    callback.onFinished(new AlResult<Descriptor>(checkResp));
                }
            }
        });
    }
}
