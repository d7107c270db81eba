/*
 * Fetches the reporting configuration from the server and installs it. It builds a client header,
 * wraps it in a ConnectorNodeReq, encrypts the bytes with the app secret and posts them to the
 * nodes URL. The reply is a Result envelope whose data holds a ConnectorNodeResp. Its ReportEvent
 * settings, including the runtime log and message receipt parts, are copied into a Config and
 * passed to Report.applyConfig. A transport failure, a non-success code or a parse error ends the
 * run after a log line or silently, and the current configuration stays as it was.
 */
package com.mivaria.operate.im.port.model.report.task;

import android.content.Context;
import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.AES;

import java.util.HashSet;
import java.util.List;

/**
 * 拉取日志和消息送达回执配置信息
 *
 *
 */

public class ReportConfTask implements Runnable {

    @Override
    public void run() {
        Context context = ImProvider.getContext();
        // Without a context there is no package name for the header, so nothing is fetched.
        if (context == null) return;

        PBThee.Header.Builder headerBuilder = PBThee.Header.newBuilder();
        headerBuilder.setAppId(ImProvider.getAppId())
                .setAppVersion(App.versionName())
                .setPackageName(context.getPackageName())
                .setDeviceId("")
                .setOsVersion(Build.VERSION.RELEASE)
                .setSdkVersion("1.0.0-SNAPSHOT")
                .setUid(ImProvider.getUid())
                .setToken(ImProvider.getToken())
                .setClientId(ImProvider.getClientId())
                .setTime(ImProvider.currentTimeSeconds())
                .setProtocolVersion(16)
                .setSessionId(ImProvider.getServerEnv())
                .setPlatform(PBThee.Header.Platform.ANDROID)
                .setNetwork(PBThee.Header.Network.forNumber(Device.networkType().code))
                .setDeviceBrand(Build.BRAND)
                .setDeviceModel(Build.MODEL);

        // The request body holds only the header; the server's reply is built from what the header
        // identifies.
        PBThee.ConnectorNodeReq.Builder requestBuilder = PBThee.ConnectorNodeReq.newBuilder();
        requestBuilder.setHeader(headerBuilder.build());
        PBThee.ConnectorNodeReq body = requestBuilder.build();

        try {
            // The key is the bytes of the app secret; the report upload encrypts its body the same
            // way.
            byte[] bodyBytes = AES.encrypt(body.toByteArray(), ImProvider.getAppSecret().getBytes());

            Response resp = new ByteArrayRequest(UrlProvider.getNodesUrl())
                    .body(bodyBytes)
                    .header("Content-Type", "application/octet-stream")
                    .header("App-Id", ImProvider.getAppId())
                    .execute();

            // An HTTP-level failure is only logged; no retry is scheduled from here.
            if (!resp.success()) {
                AlLog.e("pull config fail cause by %s", resp);
                return;
            }

            // Two layers: the Result carries a status code plus raw data bytes, and those bytes
            // are parsed again as a ConnectorNodeResp.
            PBThee.Result result = PBThee.Result.parseFrom(resp.data());
            if (result.getCode() != PBThee.Code.SUCCESS) {
                AlLog.e("pull config fail code is %s", result.getCode());
                return;
            }

            PBThee.ConnectorNodeResp nodeResp = PBThee.ConnectorNodeResp.parseFrom(result.getData());
            PBThee.Config config = nodeResp.getConfig();

            // Protobuf getters return default messages for unset fields, so a missing section
            // yields false and zero values, not null.
            PBThee.Config.ReportEvent reportEvent = config.getReportEvent();
            PBThee.Config.ReportEvent.MessageReceipt messageReceipt = reportEvent.getMessageReceipt();
            PBThee.Config.ReportEvent.RuntimeLog runtimeLog = reportEvent.getRuntimeLog();

            Config conf = new Config();
            conf.setLastUpdateTime(config.getLastUpdateTime());
            conf.setLogEnabled(runtimeLog.getEnabled());
            // The log level is stored as its enum number, not as the enum itself.
            conf.setLogLevel(runtimeLog.getLevel().getNumber());
            conf.setReportInterval(reportEvent.getInterval());
            conf.setReportLimit(reportEvent.getLimit());
            conf.setReportLocalStorageNum(reportEvent.getLocalStorageMaxNum());
            conf.setReportCompressEnabled(reportEvent.getCompressEnabled());
            conf.setReportCompressMinBytes(reportEvent.getCompressMinBytes());
            conf.setReceiptEnabled(messageReceipt.getEnabled());
            conf.setReportOfflineEnabled(messageReceipt.getOfflineEnabled());

            List<String> fields = messageReceipt.getExcludeFieldsList();
            // The exclude list becomes a set, so duplicate field names collapse into one entry.
            conf.setReceiptExcludeFields(new HashSet(fields));
            // Reached only when every step above has succeeded, so a partial reply never replaces
            // the configuration.
            Report.applyConfig(conf);
        } catch (Exception e) {
        }
    }

}
