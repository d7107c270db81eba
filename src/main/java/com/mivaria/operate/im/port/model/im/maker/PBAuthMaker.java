/*
 * Builds the handshake request from two encrypted parts. The first is a client Header with the
 * same content as PBHeaderMaker's, AES-encrypted with aesKey. The second is aesKey itself,
 * RSA-encrypted with the server's public key. Both ciphertexts go into one HandshakeReq, and any
 * failure yields an empty request instead of an exception.
 */
package com.mivaria.operate.im.port.model.im.maker;

import android.os.Build;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.initialize.ServerApiEnv;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.security.AES;
import com.mivaria.operate.support.security.RSA;

/**
 * description: 创建握手认证请求
 * <p>
 */
public class PBAuthMaker implements SimpleMaker<PBThee.HandshakeReq> {
    // 需要的参数
    public final String appId;
    public final String clientId;
    public final String uid;
    public final String token;
    public final String aesKey;

    /**
     * The argument order here puts aesKey last, while CloudConfigMaker's constructor takes it
     * second.
     */
    public PBAuthMaker(String appId, String clientId, String uid, String token, String aesKey) {
        this.appId = appId;
        this.clientId = clientId;
        this.uid = uid;
        this.token = token;
        this.aesKey = aesKey;
    }



    /**
     * 授权认证
     */
    @Override
    public PBThee.HandshakeReq make() {
        // The AES key is sent RSA-encrypted with the server's public key (the sdk_api_public_key setting, else the
        // embedded one), and the header is AES-encrypted with that same key. The receiver has to decrypt the key
        // first to read the header.
        try {
            // Header 信息
            PBThee.Header.Builder headerBuilder = PBThee.Header.newBuilder();
            // A null appId, uid, token or clientId makes the protobuf setter throw
            // NullPointerException. An unknown network code does the same, because forNumber
            // returns null for it. The catch below turns either case into an empty request.
            headerBuilder
                    .setAppId(appId)
                    .setUid(uid)
                    .setToken(token)
                    .setClientId(clientId)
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
            PBThee.Header header = headerBuilder.build();

            // 用公钥加密 aes 秘钥
            ByteString encryptedAesKey = ByteString.copyFrom(RSA.encryptByPublic(
                    aesKey.getBytes(), RSA.getPemPublicKey(ServerApiEnv.publicKey("-----BEGIN PUBLIC KEY-----\nMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCj4XJd6rE0G6UxtOQFsc+SaM4Y\nU/W0KyhHTZEFyIgR51AHC8D46PHk4SoAAxu0EU5Kxjf+VWVdjgMGQ3gdJnRIR+CV\nJcBrN/W/vmui2BbifcFCno0cq4b7waW4rzs51fgUOttqiGF4ZYbuvhVIwq2QRKaw\nkGG7saNvyELyPFdODQIDAQAB\n-----END PUBLIC KEY-----"))));

            // 用aes加密
            ByteString encryptedHeader = ByteString.copyFrom(AES.encrypt(header.toByteArray(), aesKey.getBytes()));

            // Both fields carry ciphertext bytes. The header field is AES output over the
            // serialized Header, not a Header message.
            PBThee.HandshakeReq.Builder handshakeBuilder = PBThee.HandshakeReq.newBuilder();
            handshakeBuilder.setAesKey(encryptedAesKey);
            handshakeBuilder.setHeader(encryptedHeader);

            return handshakeBuilder.build();
        } catch (Exception e) {
            IMLogger.reportError("authorize error");
            IMLogger.logException(e);
            // Failure is not signalled by an exception. The returned request has both byte fields
            // left empty, so callers must check for that.
            return PBThee.HandshakeReq.newBuilder().build();
        }
    }
}
