/*
 * Produces the IM connection and reporting configuration, and is meant to be retried through
 * LoopMaker.make. load() normally calls fetchRemote, which sends an AES-encrypted node request to
 * the cloud and maps the response onto an IMConfig; saveLocal then writes every field to the
 * shared preference store. From the third load() call on an instance, loadLocal is tried first,
 * and its cached copy is returned if one exists. The static lastFetchTime is stamped at the start
 * of each remote fetch, and isExpired compares against it using the config's cache age.
 */
package com.mivaria.operate.im.port.model.im.maker;

import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.component.MultiPersist;
import com.mivaria.operate.im.port.component.SimplePref;
import com.mivaria.operate.im.port.model.im.IMConfig;
import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.security.AES;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * description: 创建云端配置文件
 * <p>
 */
public class CloudConfigMaker extends LoopMaker<IMConfig> {

    // 上次拉去云端配置的时间
    public static long lastFetchTime = 0;

    // 配置信息
    public final String appId;
    /**
     * The raw bytes of this string, from String.getBytes() in the platform default charset, are
     * the AES key for the node request body.
     */
    public final String aesKey;
    public final String clientId;
    public final String uid;
    public final String token;

    // 共享存储
    public final SimplePref prefs;

    // 计数器
    public final AtomicInteger attemptCount = new AtomicInteger(0);

    /**
     * 构造器
     */
    public CloudConfigMaker(String appId, String aesKey, String clientId, String uid, String token) {
        this.appId = appId;
        this.aesKey = aesKey;
        this.clientId = clientId;
        this.uid = uid;
        this.token = token;

        // The holder is chosen from appId, clientId, uid and token together. The CONFIG_INFO store
        // it returns is the one that loadLocal and saveLocal share.
        MultiPersist holder = MultiPersist.of(appId, clientId, uid, token);
        this.prefs = holder.getPref("CONFIG_INFO");
    }

    /**
     * 判断配置是否过期
     */
    public static boolean isExpired(IMConfig config) {
        // getIndex holds the server's cache max age in seconds, set by fetchRemote or read back by
        // loadLocal. Example: index 300 and lastFetchTime 1,000,000 ms give expiry once the clock
        // passes 1,300,000 ms. While lastFetchTime is still 0, a config counts as expired unless
        // its age exceeds the current epoch time. A null config throws NullPointerException.
        return (config.getIndex() * 1000L + lastFetchTime) < System.currentTimeMillis();
    }

    /**
     * 获取建造者对象
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * 加载配置
     */
    @Override
    public Object load() throws Exception {
        // The logged count is the value before this call's increment, so the first call logs 0.
        IMLogger.reportWarn("number of request attempts %d", attemptCount.get());
        // Calls one and two always go remote. From the third call on, the cache is tried first;
        // under LoopMaker.make on a fresh instance, that is the retry after two failures. The
        // counter is not reset in this class, so every later load on the instance also checks the
        // cache first.
        if (attemptCount.incrementAndGet() >= 3) {
            IMConfig config = new IMConfig();
            boolean rs = loadLocal(config);
            // If nothing is cached or reading fails, control falls through to a remote fetch.
            if (rs) {
                return config;
            }
        }
        // A failed fetch throws before saveLocal runs, so the previously cached values stay as
        // they were.
        IMConfig config = fetchRemote();
        // This save is what lets the third and later load calls succeed without the network.
        saveLocal(config);
        return config;
    }

    /**
     * 从远程云端获取下发的配置信息
     */
    public final IMConfig fetchRemote() throws Exception {
        IMLogger.reportWarn("read cloud configuration");
        // The stamp is taken before the request, so a fetch that then fails still moves the expiry
        // baseline used by isExpired. The field is static, so all instances share it.
        lastFetchTime = System.currentTimeMillis();

        // The header fields match PBHeaderMaker.make. A null uid, token, appId or clientId makes
        // the protobuf setter throw NullPointerException, and the whole load is then retried.
        PBThee.Header.Builder builder = PBThee.Header.newBuilder();
        Report.debug("===== appId=%s", appId);
        builder.setAppId(appId)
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
        PBThee.Header header = builder.build();

        // 日志中不输出 token
        Report.debug("===== header=%s", header.toBuilder().clearToken().build());

        // 构建节点请求对象
        PBThee.ConnectorNodeReq.Builder reqBuilder = PBThee.ConnectorNodeReq.newBuilder();
        reqBuilder.setHeader(header);

        // The serialized request is encrypted with aesKey.getBytes(), the same key derivation that
        // SyncMessageMaker uses.
        byte[] bytes = AES.encrypt(reqBuilder.build().toByteArray(), aesKey.getBytes());

        // 连接云端
        String url = UrlProvider.getNodesUrl();

        // The reply body is a Result wrapper, and its code is checked before its data is unpacked.
        PBThee.Result result = PBThee.Result.parseFrom(new ByteArrayRequest(url)
                .body(bytes)
                .header("Content-Type", "application/octet-stream")
                .header("App-Id", appId)
                .execute()
                .data());


        // 检测数据返回是否正常
        if (result.getCode().getNumber() != 0) {
            // Throwing here sends LoopMaker.make into its random 7 to 14 second sleep and then
            // another load.
            String message = String.format("request of configure; code=%d; message=%s",
                    result.getCode().getNumber(), result.getMessage());
            throw new Exception(message);
        }

        // result.getData() holds the serialized ConnectorNodeResp. A malformed payload throws
        // InvalidProtocolBufferException, which is retried the same way.
        PBThee.ConnectorNodeResp resp = PBThee.ConnectorNodeResp.parseFrom(result.getData());

        // 解析响应结果
        PBThee.Node node = resp.getNode();
        PBThee.Config config = resp.getConfig();
        PBThee.Config.ReportEvent reportEvent = config.getReportEvent();

        // 创建节点队列
        IMConfig.RingQueue queue = new IMConfig.RingQueue(node.getAddrsList().size());
        // The queue is sized to the address count and filled in server order. An empty address
        // list gives a queue of size 0.
        for (String addr : node.getAddrsList()) {
            AlLog.d(addr);
            queue.push(addr);
        }

        // 构建IM配置对象
        IMConfig imConfig = new IMConfig();
        // The connect mode is fixed at 1 for remote configs; loadLocal also defaults it to 1.
        imConfig.setRingQueue(queue);
        imConfig.setConnectMode(1);
        // Backoff max delay, base delay, factor and jitter are copied from the node's backoff
        // block without any unit conversion.
        imConfig.setReconnectMaxDelay(node.getBackoff().getMaxDelay());
        imConfig.setInitialDelay(node.getBackoff().getBaseDelay());
        imConfig.setBackoffFactor(node.getBackoff().getFactor());
        imConfig.setJitterRatio(node.getBackoff().getJitter());
        // The node's heartbeat, heartbeat max and heartbeat step go to heartbeatDelay, ackTimeout
        // and backoffBase. saveLocal and loadLocal keep this same mapping under the
        // CONFIG_HEARTBEAT keys.
        imConfig.setHeartbeatDelay(node.getHeartbeat());
        imConfig.setAckTimeout(node.getHeartbeatMax());
        imConfig.setBackoffBase(node.getHeartbeatStep());
        imConfig.setTimestamp(config.getLastUpdateTime());
        // The cache max age is stored as index, and isExpired multiplies it by 1000 to treat it as
        // seconds.
        imConfig.setIndex(resp.getCacheMaxAge());
        imConfig.setSyncOffline(resp.getSyncOfflineMessage());

        // 上报离线数据的配置
        PBThee.Config.ReportEvent.MessageReceipt messageReceipt = reportEvent.getMessageReceipt();
        // The message receipt block supplies enabled, the exclude-field list and the offline flag.
        // The exclude-field list is copied into a HashSet and stored as allowedKeys.
        imConfig.setEnabled(messageReceipt.getEnabled());
        imConfig.setAllowedKeys(new HashSet<>(messageReceipt.getExcludeFieldsList()));
        imConfig.setReport(messageReceipt.getOfflineEnabled());

        // 上报运行时日志的配置
        PBThee.Config.ReportEvent.RuntimeLog runtimeLog = reportEvent.getRuntimeLog();
        imConfig.setVerbose(runtimeLog.getEnabled());
        // The runtime log level's enum number is kept as batchSize. The report interval, limit,
        // local storage cap, compression flag and compression minimum bytes go to timeoutMs,
        // pageSize, batchInterval, compress and maxPacketSize.
        imConfig.setBatchSize(runtimeLog.getLevel().getNumber());
        imConfig.setTimeoutMs(reportEvent.getInterval());
        imConfig.setPageSize(reportEvent.getLimit());
        imConfig.setBatchInterval(reportEvent.getLocalStorageMaxNum());
        imConfig.setCompress(reportEvent.getCompressEnabled());
        imConfig.setMaxPacketSize(reportEvent.getCompressMinBytes());
        // The service status enum number is stored as debugLevel.
        imConfig.setDebugLevel(config.getServiceStatus().getNumber());

        return imConfig;
    }

    /**
     * 读取本地配置文件
     */
    public final boolean loadLocal(IMConfig config) {
        // Any exception while reading is logged and reported as false, which makes load fall back
        // to a remote fetch.
        try {
            boolean exist = prefs.getBoolean(
                    "CONFIG_EXIST_KEY", false);

            // saveLocal writes this flag last, so it reads true only once a full save has run
            // against this store.
            if (!exist) {
                return false;
            }

            IMLogger.reportWarn("read local configuration");

            Set<String> addresses = prefs.getStringSet(
                    "CONFIG_NODES_KEY", new HashSet<>());


            IMConfig.RingQueue queue = new IMConfig.RingQueue(addresses.size());
            for (String address : addresses) {
                queue.push(address);
            }

            // The connect mode below is read from CONFIG_RETRY_MIN_DELAY_KEY, the same key
            // saveLocal writes it under. Each default applies only when its key is absent.
            config.setRingQueue(queue);

            // 连接配置
            config.setConnectMode(prefs.getInt(
                    "CONFIG_RETRY_MIN_DELAY_KEY",
                    1));
            // The defaults are reconnect max delay 300, initial delay 3, backoff factor 1.8 and
            // jitter 0.3.
            config.setReconnectMaxDelay(prefs.getInt(
                    "CONFIG_RETRY_MAX_DELAY_KEY",
                    300));
            config.setInitialDelay(prefs.getInt(
                    "CONFIG_RETRY_BASE_DELAY_KEY",
                    3));
            config.setBackoffFactor(prefs.getFloat(
                    "CONFIG_RETRY_FACTOR_KEY",
                    1.8F));
            config.setJitterRatio(prefs.getFloat(
                    "CONFIG_RETRY_JITTER_KEY",
                    0.3F));
            // The heartbeat values are doubles, defaulting to 60.0, 240.0 and 2.0.
            config.setHeartbeatDelay(prefs.getDouble(
                    "CONFIG_HEARTBEAT_KEY",
                    60.0));
            config.setAckTimeout(prefs.getDouble(
                    "CONFIG_HEARTBEAT_MAX_KEY",
                    240.0));
            config.setBackoffBase(prefs.getDouble(
                    "CONFIG_HEARTBEAT_STEP_KEY",
                    2.0));

            config.setTimestamp(prefs.getLong(
                    "CONFIG_LAST_UPDATE_TIME_KEY", 0L));
            // A missing cache age reads as 0, which makes isExpired true as soon as the clock
            // passes lastFetchTime.
            config.setIndex(prefs.getInt(
                    "CONFIG_CACHE_MAX_AGE_KEY", 0));
            config.setSyncOffline(prefs.getBoolean(
                    "CONFIG_IS_SYNC_OFFLINE_MESSAGE_KEY",
                    false));

            // 回执上报配置
            config.setEnabled(prefs.getBoolean(
                    "CONFIG_IS_REPORT_ENABLED_KEY",
                    false));

            // When no exclude-field set was saved, KProvider.CONFIG.KNOWN_KEYS_SET is used rather
            // than an empty set.
            Set<String> excludeFields = prefs.getStringSet(
                    "CONFIG_REPORT_EXCLUDE_FIELDS_KEY",
                    KProvider.CONFIG.KNOWN_KEYS_SET);

            config.setAllowedKeys(excludeFields);
            config.setReport(prefs.getBoolean(
                    "CONFIG_REPORT_OFFLINE_ENABLED_KEY",
                    false));

            // 运行时上报配置
            config.setVerbose(prefs.getBoolean(
                    "CONFIG_REPORT_RUNTIME_LOG_ENABLED_KEY",
                    false));
            config.setBatchSize(prefs.getInt(
                    "CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL_KEY",
                    1));
            config.setTimeoutMs(prefs.getInt(
                    "CONFIG_REPORT_RUNTIME_LOG_INTERVAL_KEY",
                    10000));
            config.setPageSize(prefs.getInt(
                    "CONFIG_REPORT_RUNTIME_LOG_LIMIT_KEY",
                    100));
            // The config's current batchInterval is passed as the default, so with no saved value
            // it keeps whatever it already held.
            config.setBatchInterval(prefs.getInt(
                    "CONFIG_REPORT_RUNTIME_LOG_LOCAL_STORAGE_MAX_NUM_KEY",
                    config.getBatchInterval()));
            config.setCompress(prefs.getBoolean(
                    "CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED_KEY",
                    false));
            config.setMaxPacketSize(prefs.getInt(
                    "CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES_KEY",
                    1024));
            config.setDebugLevel(prefs.getInt(
                    "CONFIG_SERVICE_STATUS_KEY",
                    0));

            return true;
        } catch (Exception e) {
            IMLogger.logException(e);
            return false;
        }
    }

    /**
     * 写入本地缓存文件
     */
    public final void saveLocal(IMConfig config) {
        // Every field that fetchRemote sets is written here under the key that loadLocal reads.
        // Adding a config field means updating all three methods.
        Set<String> addresses = config.getRingQueue().toSet();
        prefs.putStringSet("CONFIG_NODES_KEY", addresses);

        // 连接配置
        prefs.putInt("CONFIG_RETRY_MIN_DELAY_KEY", config.getConnectMode());
        prefs.putInt("CONFIG_RETRY_MAX_DELAY_KEY", config.getReconnectMaxDelay());
        prefs.putInt("CONFIG_RETRY_BASE_DELAY_KEY", config.getInitialDelay());
        prefs.putFloat("CONFIG_RETRY_FACTOR_KEY", config.getBackoffFactor());
        prefs.putFloat("CONFIG_RETRY_JITTER_KEY", config.getJitterRatio());
        prefs.putDouble("CONFIG_HEARTBEAT_KEY", config.getHeartbeatDelay());
        prefs.putDouble("CONFIG_HEARTBEAT_MAX_KEY", config.getAckTimeout());
        prefs.putDouble("CONFIG_HEARTBEAT_STEP_KEY", config.getBackoffBase());

        prefs.putLong("CONFIG_LAST_UPDATE_TIME_KEY", config.getTimestamp());
        prefs.putInt("CONFIG_CACHE_MAX_AGE_KEY", config.getIndex());
        prefs.putBoolean("CONFIG_IS_SYNC_OFFLINE_MESSAGE_KEY", config.isSyncOffline());

        // 离线数据回执配置
        prefs.putBoolean("CONFIG_IS_REPORT_ENABLED_KEY", config.isEnabled());
        // A fresh HashSet is stored rather than the config's own set.
        prefs.putStringSet("CONFIG_REPORT_EXCLUDE_FIELDS_KEY", new HashSet<>(config.getAllowedKeys()));
        prefs.putBoolean("CONFIG_REPORT_OFFLINE_ENABLED_KEY", config.isReport());

        // 运行时数据回执
        prefs.putBoolean("CONFIG_REPORT_RUNTIME_LOG_ENABLED_KEY", config.isVerbose());
        prefs.putInt("CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL_KEY", config.getBatchSize());
        prefs.putInt("CONFIG_REPORT_RUNTIME_LOG_INTERVAL_KEY", config.getTimeoutMs());
        prefs.putInt("CONFIG_REPORT_RUNTIME_LOG_LIMIT_KEY", config.getPageSize());
        prefs.putInt("CONFIG_REPORT_RUNTIME_LOG_LOCAL_STORAGE_MAX_NUM_KEY", config.getBatchInterval());
        prefs.putBoolean("CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED_KEY", config.isCompress());
        prefs.putInt("CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES_KEY", config.getMaxPacketSize());

        prefs.putInt("CONFIG_SERVICE_STATUS_KEY", config.getDebugLevel());
        // This flag is written last, so loadLocal accepts the cache only after every value above
        // has been put.
        prefs.putBoolean("CONFIG_EXIST_KEY", true);
    }

    /**
     * 构建者
     */
    public static class Builder {
        /**
         * Collects the five constructor values. Any left unset stay null and are passed through
         * without checks.
         */
        public String appId;
        public String aesKey;
        public String uid;
        public String token;
        public String clientId;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * The app secret is stored as the AES key.
         */
        public Builder setAppSecret(String aesKey) {
            this.aesKey = aesKey;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setUser(String uid, String token) {
            this.uid = uid;
            this.token = token;
            return this;
        }

        /**
         * The constructor order is appId, aesKey, clientId, uid, token, which differs from
         * PBAuthMaker's.
         */
        public CloudConfigMaker build() {
            return new CloudConfigMaker(appId, aesKey, clientId, uid, token);
        }
    }
}
