/*
 * Fetches pending messages in one encrypted sync request that covers private chat, broadcast and
 * any listed groups, each resuming from its own last sync id. call() gets the reply through
 * requestSync, which adds a Header from PBHeaderMaker, AES-encrypts the request, posts it to the
 * sync URL and unpacks the SyncResp. call() then merges every message into one list and sets a
 * "more" flag for each kind. It returns null when no id or group is set, and an empty result when
 * the request fails.
 */
package com.mivaria.operate.im.port.model.im.maker;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.security.AES;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * description: 消息同步请求
 * <p>
 */
public class SyncMessageMaker implements Callable<SyncMessageMaker.SyncMessageData> {

    /*通用的设置*/
    public String appId;
    /**
     * String.getBytes() of this value is the AES key for the request body.
     */
    public String aesKey;
    public String uid;
    public String token;
    public String clientId;
    /*设置私信的同步 id*/
    public String privateSyncId;
    /*设置广播消息同步 id*/
    public String broadcastSyncId;
    /*设置群消息同步 id*/
    public List<Map.Entry<String, String>> groups;


    /**
     * build() copies each field into a new maker. The groups list is shared by reference, not
     * copied.
     */
    public static class Builder {

        public String appId;
        public String aesKey;
        public String uid;
        public String token;
        public String clientId;
        public String privateSyncId;
        public String broadcastSyncId;
        public List<Map.Entry<String, String>> groups;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * The app secret is stored as aesKey.
         */
        public Builder setAppSecret(String aesKey) {
            this.aesKey = aesKey;
            return this;
        }

        /**
         * The last sync ids must be decimal strings that parse as long; otherwise requestSync
         * fails and returns null.
         */
        public Builder setPrivateMsgId(String privateSyncId) {
            this.privateSyncId = privateSyncId;
            return this;
        }

        public Builder setBroadcastMsgId(String broadcastSyncId) {
            this.broadcastSyncId = broadcastSyncId;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        /**
         * Each entry maps a group id to that group's last sync id, given as a decimal string.
         */
        public Builder setGroupList(List<Map.Entry<String, String>> groups) {
            this.groups = groups;
            return this;
        }

        public Builder setUser(String uid, String token) {
            this.uid = uid;
            this.token = token;
            return this;
        }

        public SyncMessageMaker build() {
            SyncMessageMaker maker = new SyncMessageMaker();
            maker.appId = this.appId;
            maker.aesKey = this.aesKey;
            maker.uid = this.uid;
            maker.token = this.token;
            maker.clientId = this.clientId;
            maker.privateSyncId = this.privateSyncId;
            maker.broadcastSyncId = this.broadcastSyncId;
            maker.groups = this.groups;
            return maker;
        }
    }

    /**
     * 获取构建器
     *
     * @return Builder
     */
    public static Builder builder() {
        return new Builder();
    }


    /**
     * 消息同步的结果
     */
    public static class SyncMessageData {
        /**
         * 私信、广播与群消息是否可以继续请求
         */
        public boolean privateMore;
        public boolean broadcastMore;
        public boolean groupMore;

        /**
         * 所有的消息
         */
        public List<PBThee.Message> messages;
    }

    /**
     * 消息同步请求
     */
    public final PBThee.SyncResp requestSync() {
        // Any failure here returns null instead of throwing.
        try {

            PBThee.SyncReq.Builder reqBuilder = PBThee.SyncReq.newBuilder();

            PBHeaderMaker headerMaker = new PBHeaderMaker(appId, clientId, uid, token);
            PBThee.Header header = headerMaker.make();
            reqBuilder.setHeader(header);

            // 私信
            PBThee.SyncReq.Private.Builder privateBuilder = PBThee.SyncReq.Private.newBuilder();
            // A null or empty id leaves the section out of the request. The private builder is
            // created regardless but is attached only here.
            if (!TextUtils.isEmpty(privateSyncId)) {
                // Example: "12345" becomes 12345L. A non-numeric id throws NumberFormatException,
                // which the generic catch below handles.
                long pid = Long.parseLong(privateSyncId);
                privateBuilder.setLastSyncId(pid);
                reqBuilder.setPrivate(privateBuilder);
            }

            // 广播
            if (!TextUtils.isEmpty(broadcastSyncId)) {
                PBThee.SyncReq.Broadcast.Builder broadcastBuilder = PBThee.SyncReq.Broadcast.newBuilder();
                long lastSyncId = Long.parseLong(broadcastSyncId);
                broadcastBuilder.setLastSyncId(lastSyncId);
                reqBuilder.setBroadcast(broadcastBuilder);
            }

            // 群
            if (groups != null && groups.size() > 0) {
                // One Group entry is added per list entry, in list order. Duplicate group ids are
                // sent as separate entries.
                for (Map.Entry<String, String> group : groups) {
                    PBThee.SyncReq.Group.Builder groupBuilder = PBThee.SyncReq.Group.newBuilder();
                    groupBuilder.setId(group.getKey());
                    groupBuilder.setLastSyncId(Long.parseLong(group.getValue()));
                    reqBuilder.addGroups(groupBuilder);
                }
            }

            PBThee.SyncReq req = reqBuilder.build();
            // The whole SyncReq, header included, is encrypted with aesKey.getBytes().
            byte[] bytes = AES.encrypt(req.toByteArray(), aesKey.getBytes());

            // 日志中不输出秘钥与 token
            AlLog.v("sync params: %s", req.getHeader().toBuilder().clearToken().build());
            // 执行请求
            PBThee.Result result = PBThee.Result.parseFrom(new ByteArrayRequest(UrlProvider.getSyncUrl())
                    .body(bytes)
                    .header("Content-Type", "application/octet-stream")
                    .header("App-Id", appId)
                    .execute()
                    .data());

            IMLogger.reportWarn("sync result: %s, %s", result.getCode(), result.getMessage());
            // 检测结果
            if (result.getCode().getNumber() != 0) {
                // A non-zero code is reported and turned into null, the same outcome as the
                // exceptions below.
                IMLogger.reportError(result.getMessage());
                IMLogger.logException(new Exception("The class of session request error"));
                return null;
            }

            // result.getData() holds the serialized SyncResp.
            return PBThee.SyncResp.parseFrom(result.getData());
        } catch (InvalidProtocolBufferException e) {
            IMLogger.reportError("response of protobuf parse error, reason=%s", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            IMLogger.reportError("sync_message request error, reason=%s", e.getMessage());
        }
        return null;
    }


    /**
     * Only call() itself returns null, and only when there is nothing to sync. An empty-string id
     * passes its null check but is then left out of the request by requestSync.
     */
    @Override
    public SyncMessageData call() {
        // 参数检测
        if (privateSyncId == null
                && broadcastSyncId == null
                && (groups == null || groups.size() == 0)) {
            return null;
        }

        // 构造返回请求对象
        SyncMessageData data = new SyncMessageData();
        data.messages = new ArrayList<>();

        // 执行请求操作
        PBThee.SyncResp resp = requestSync();

        // 检测是否符合条件
        if (resp == null) {
            // A failed request gives a non-null result with no messages, and privateMore,
            // broadcastMore and groupMore all false.
            return data;
        }

        // 消息组装
        PBThee.SyncResp.Private privateResp = resp.getPrivate();
        // Protobuf getters return default instances for absent sections, so a reply without a
        // private or broadcast part adds no messages and leaves that flag false.
        List<PBThee.Message> privateMessages = privateResp.getMessagesList();
        data.privateMore = privateResp.getMore();
        // Messages are appended private first, then broadcast, then each group in response order.
        data.messages.addAll(privateMessages);

        PBThee.SyncResp.Broadcast broadcastResp = resp.getBroadcast();
        List<PBThee.Message> broadcastMessages = broadcastResp.getMessagesList();
        data.broadcastMore = broadcastResp.getMore();
        data.messages.addAll(broadcastMessages);

        List<PBThee.SyncResp.Group> groups = resp.getGroupsList();
        data.groupMore = false;
        for (PBThee.SyncResp.Group group : groups) {
            List<PBThee.Message> groupMessages = group.getMessagesList();
            // groupMore is true if any single group reports more. For example, groups with more
            // set to false, true, false yield true.
            data.groupMore = data.groupMore || group.getMore();
            data.messages.addAll(groupMessages);
        }
        return data;
    }
}
