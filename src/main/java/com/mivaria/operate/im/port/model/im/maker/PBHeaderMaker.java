/*
 * Builds the plain protobuf Header describing the client's identity, app, OS and device, plus the
 * current time in seconds and the network type.
 */
package com.mivaria.operate.im.port.model.im.maker;

import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;

/**
 * description: 创建请求头部
 * <p>
 */
public class PBHeaderMaker implements SimpleMaker<PBThee.Header> {
    // 所需参数
    public final String appId;
    public final String clientId;
    public final String uid;
    public final String token;

    public PBHeaderMaker(String appId, String clientId, String uid, String token) {
        this.appId = appId;
        this.clientId = clientId;
        this.uid = uid;
        this.token = token;
    }

    /**
     * 组织头部参数
     */
    @Override
    public PBThee.Header make() {
        // Each make() call stamps a fresh time value, so a header built once and reused keeps its
        // original time.
        PBThee.Header.Builder builder = PBThee.Header.newBuilder();
        // Network.forNumber returns null for an unknown code, and passing null to setNetwork
        // throws. A null identity string throws the same way.
        builder.setAppId(appId)
                .setClientId(clientId)
                .setUid(uid)
                .setToken(token)
                .setAppVersion(App.versionName())
                .setPackageName(ImProvider.getContext().getPackageName())
                .setDeviceId("")
                .setOsVersion(Build.VERSION.RELEASE)
                .setSdkVersion("1.0.0-SNAPSHOT")
                .setProtocolVersion(16)
                .setTime(ImProvider.currentTimeSeconds())
                .setPlatform(PBThee.Header.Platform.ANDROID)
                .setNetwork(PBThee.Header.Network.forNumber(Device.networkType().code))
                .setDeviceBrand(Build.BRAND)
                .setDeviceModel(Build.MODEL);
        return builder.build();
    }
}
