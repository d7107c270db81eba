/*
 * Uploads one batch of events to the report URL. It builds the same client header as the config
 * fetch and a ReportReq holding every event. The body is gzipped when compression is on and the
 * body is larger than the configured minimum, then encrypted with the app secret. After a
 * successful reply, the server's configuration update time is compared with the stored one, and a
 * config fetch is queued when the server's is newer. On any failure the events are only logged and
 * dropped; the upload tasks in this package delete them from the database before this runs.
 */
package com.mivaria.operate.im.port.model.report.task;

import android.content.Context;
import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.component.PrefPersist;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.ReportHelper;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.AES;

import java.util.List;

/**
 * 上传消息事件
 *
 *
 */

public class ReportEventTask implements Runnable {

    /**
     * Holds the caller's list as given; it is read once when run builds the request.
     */
    public final List<PBThee.Event> events;

    public ReportEventTask(List<PBThee.Event> events) {
        this.events = events;
    }

    @Override
    public void run() {
        try {
            Context context = ImProvider.getContext();
            if (context == null) return;

            // A null or empty batch sends nothing.
            if (events == null || events.size() == 0) return;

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

            // 组装请求信息报文
            PBThee.ReportReq.Builder requestBuilder = PBThee.ReportReq.newBuilder()
                    .setHeader(headerBuilder)
                    .addAllEvents(events);
            PBThee.ReportReq body = requestBuilder.build();
            byte[] bodyBytes = body.toByteArray();

            // Compression needs both the flag and a body strictly larger than the minimum: with a
            // minimum of 1024, a 1500-byte body is gzipped and a 1024-byte body is not.
            boolean needGzip = ReportInstance.getInstance().getConfig().isReportCompressEnabled()
                    && (ReportInstance.getInstance().getConfig().getReportCompressMinBytes() < bodyBytes.length);

            // Sizes are taken before compression so the final log can show both sizes.
            int oldSize = bodyBytes.length;
            int oldEventSize = events.size();

            // 判断内容长度，是否需要压缩
            if (needGzip) {
                // Compression happens before encryption, because encrypted bytes no longer shrink
                // well.
                bodyBytes = ReportHelper.gzip(bodyBytes);
            }
            // The key is the app secret's bytes, the same as in the config fetch.
            byte[] encryptedBytes = AES.encrypt(bodyBytes, ImProvider.getAppSecret().getBytes());
            ByteArrayRequest request = new ByteArrayRequest(UrlProvider.getReportUrl())
                    .body(encryptedBytes)
                    .header("Content-Type", "application/octet-stream")
                    .header("App-Id", ImProvider.getAppId());

            // The header is added only when the body was compressed, so it tells whether the
            // payload under the encryption is gzip.
            if (needGzip) {
                request.header("Content-Encoding", "gzip");
            }
            Response resp = request.execute();

            if (!resp.success()) {
                AlLog.d("report event fail cause by %s", resp);
                return;
            }

            PBThee.Result result = PBThee.Result.parseFrom(resp.data());
            if (result.getCode() != PBThee.Code.SUCCESS) {
                AlLog.d("report event fail code is %s", result.getCode());
                return;
            }

            // 获取服务端配置更新时间与本地配置时间进行比较，判断是否需要重新拉取配置
            PBThee.ReportResp reportResp = PBThee.ReportResp.parseFrom(result.getData());
            long serverUpdateTime = reportResp.getConfigLastUpdateTime();
            // Defaulting to the server's own value means the first success, with nothing stored
            // yet, neither writes the key nor queues a fetch.
            long storedUpdateTime = PrefPersist.getLong("lastUpdateTime", serverUpdateTime);
            // For example, stored 100 and server 120 saves 120 and queues a fetch; stored 120 and
            // server 120 does nothing.
            if (storedUpdateTime < serverUpdateTime) {
                PrefPersist.putLong("lastUpdateTime", serverUpdateTime);
                // The fetch is queued on the shared executor, not run inline, so this upload can
                // finish first.
                ReportInstance.getInstance().execute(new ReportConfTask());
            }
            AlLog.d("report event --> eventLen=%s,size=%s,needGzip=%s,zipSize=%s,successful;serviceTime=%s,localTime=%s",
                    oldEventSize, oldSize, needGzip, bodyBytes.length, serverUpdateTime, storedUpdateTime);
        } catch (Exception e) {
            // Any exception, including a parse or encryption failure, is logged without details
            // and the batch is lost.
            AlLog.d("report event fail");
        }

    }

}
