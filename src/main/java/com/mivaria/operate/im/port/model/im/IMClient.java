/*
 * Runs one client's long-lived messaging session. The constructor loads a remote IMConfig, and
 * createConnection then opens a Connect to the current host:port taken from the config's ring of
 * nodes. Its listener sends the auth request, decrypts incoming packets with a per-client AES key
 * and dispatches them by opcode. Pushed and synced messages go through deliverMessages, which
 * persists the newest message id per channel so that pullOfflineMessages and syncMessages can
 * resume from there. Errors set the state to OFFLINE and call reconnect, which backs off with
 * jitter and moves to the next node once MAX_RECONNECT_ATTEMPTS delayed tries have run. A
 * persisted serviceStatus other than zero turns off config loading, connecting and reconnecting.
 */
package com.mivaria.operate.im.port.model.im;

import android.util.Base64;

import com.google.protobuf.GeneratedMessageLite;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.component.MultiPersist;
import com.mivaria.operate.im.port.component.SimplePref;
import com.mivaria.operate.im.port.model.im.internal.Connect;
import com.mivaria.operate.im.port.model.im.maker.CloudConfigMaker;
import com.mivaria.operate.im.port.model.im.maker.PBAuthMaker;
import com.mivaria.operate.im.port.model.im.maker.SyncMessageMaker;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.security.AES;

import java.io.Closeable;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class IMClient implements Closeable {

    /**
     * Shared by every IMClient in the process; only the auth request draws its sequence number
     * from here.
     */
    public static final AtomicInteger SEQUENCE = new AtomicInteger(0);
    public static final int ID_LENGTH = 16;
    public static final int MAX_RECONNECT_ATTEMPTS = 3;
    /**
     * Capacity of msgDuplicateQueue, i.e. how many recent seqIds are remembered for dedupe.
     */
    public static final int MAX_DUPLICATE_QUEUE = 250;

    public final String clientId;
    public final String uid;
    public final String token;
    public final String appId;
    public final String appSecret;
    /**
     * Random per instance. It is sent in the auth request and is also the key used to decrypt
     * every non-empty incoming packet.
     */
    public final String aesKey;
    public final Callback callback;
    /**
     * Scoped to appId, clientId, uid and token, so private and group message ids are kept per user
     * session.
     */
    public final MultiPersist persist;
    /**
     * Shared across all clients; the broadcast message id lives here rather than in the per-user
     * store.
     */
    public final MultiPersist globalPersist;
    /**
     * Read once at construction. Any value other than zero makes queryConfig, reconnect and
     * createConnection return at once for the life of this instance.
     */
    public final int serviceStatus;

    /**
     * Null until queryConfig succeeds. reconnect and createConnection dereference it, so they need
     * a prior successful queryConfig.
     */
    public IMConfig config;

    public State state = State.OFFLINE;
    public String sessionId;
    public Connect connect;
    public final AtomicInteger reconnectCount = new AtomicInteger(0);
    /**
     * Carried between attempts with its jitter included, so each try scales the previous jittered
     * value rather than a clean one.
     */
    public double reconnectDelay;
    /**
     * Holds seqIds of packets already handled, so that a resent packet is not processed or
     * acknowledged twice.
     */
    public final DuplicateQueue<String> msgDuplicateQueue = new DuplicateQueue<>(MAX_DUPLICATE_QUEUE);

    public IMClient(String appId, String appSecret, String clientId, String uid, String token,
                    Callback callback) {
        this.clientId = clientId;
        this.uid = uid;
        this.token = token;
        this.appId = appId;
        this.appSecret = appSecret;
        this.aesKey = generateRandomId();
        this.callback = callback;
        this.persist = MultiPersist.of(appId, clientId, uid, token);
        this.globalPersist = MultiPersist.init("GLOBAL_PERSIST_KEY");
        this.serviceStatus = persist.getPref("CONFIG_INFO")
                .getInt("CONFIG_SERVICE_STATUS_KEY", 0);
        // Runs synchronously, so construction blocks until the config request finishes or fails.
        this.queryConfig();
        IMLogger.reportInfo("IMClient，serviceStatus:%d, appId=%s; clientId=%s; uid=%s; token=%s",
                serviceStatus, appId, clientId, uid, "***");
    }

    /**
     * Builds the config request and runs it on AlContext's executor, then waits on get(), so the
     * caller blocks. On success it sets the session host:port to the ring queue's next entry. On
     * any failure it only logs, leaving config as it was, which is null on the first call.
     */
    public final synchronized void queryConfig() {
        if (serviceStatus != 0) {
            return;
        }
        try {
            IMLogger.reportInfo("=============query configuration===============");
            this.config = AlContext.executor().submit(new Callable<IMConfig>() {

                @Override
                public IMConfig call() throws Exception {
                    return CloudConfigMaker.builder()
                            .setUser(uid, token)
                            .setClientId(clientId)
                            .setAppId(appId)
                            .setAppSecret(appSecret)
                            .build()
                            .make();
                }
            }).get();
            // Must follow the assignment of config. createConnection later splits this value as
            // host:port.
            ImProvider.setSessionUid(config.getRingQueue().next());
            IMLogger.reportConfig(config);
            IMLogger.reportWarn("heartbeat_delay=%f report=%s sync_message=%s",
                    config.getHeartbeatDelay(),
                    String.valueOf(config.isReport()),
                    String.valueOf(config.isSyncOffline()));

        } catch (Throwable throwable) {
            IMLogger.logException(throwable);
        }
    }


    /**
     * Tears down any previous connection before a new one is made. Listeners are cleared first, so
     * the old connection's events no longer reach this client. The dedupe queue is then emptied,
     * so seqIds seen on the old connection do not suppress packets on the new one.
     */
    public final void checkParameters() {
        IMLogger.reportWarn("check parameters");
        IMLogger.reportWarn("client_id=%s; uid=%s; token=%s, app_id=%s; app_secret=%s;",
                clientId, uid, "***", appId, "***");
        IMLogger.reportWarn("(1)whether there is an old connection(Y/N):%s",
                connect == null ? "N" : "Y");

        if (connect != null) {
            //remove all listeners
            IMLogger.reportWarn("remove listener of connection");
            connect.clearListeners();
            //close connect
            IMLogger.reportWarn("close connection");
            connect.close();
        }
        IMLogger.reportWarn("clear mMsgDuplicateList");
        msgDuplicateQueue.clear();
        IMLogger.reportWarn("over check parameters");
    }

    /**
     * Produces 16 characters, each picked by SecureRandom from the 36 digits and upper-case
     * letters; the constructor uses it for aesKey.
     */
    public static String generateRandomId() {
        char[] array = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
                'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                'Y', 'Z'};
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ID_LENGTH; i++) {
            builder.append(array[random.nextInt(array.length)]);
        }
        return builder.toString();
    }


    public State getState() {
        return state;
    }

    /**
     * Reads the last delivered ids: one private id, one broadcast id, and one id per group keyed
     * by group id. Groups are synced in batches of ten, and the private and broadcast ids ride
     * only on the first batch. For example, 25 groups give calls for 0–10 with both ids, then
     * 10–20 and 20–25 with groups only.
     */
    public final void pullOfflineMessages() {
        String broadcastMsgId = globalPersist.getPref("BROADCAST_MSG_INFO")
                .getString("BROADCAST_MSG_ID_KEY", null);
        String privateMsgId = persist.getPref("PRIVATE_MSG_INFO")
                .getString("PRIVATE_MSG_ID_KEY", null);
        Map<String, ?> all = persist.getPref("GROUP_MSG_INFO").getAll();
        List<Map.Entry<String, String>> groupList = new LinkedList<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            groupList.add(new AbstractMap.SimpleEntry<String, String>(entry.getKey(),
                    String.valueOf(entry.getValue())));
        }

        AlLog.v("privateId: %s,broadcastId != %s, groupList.size: %s",
                privateMsgId, broadcastMsgId, groupList.size());

        // With no stored id of any kind there is no starting point, so nothing is pulled.
        if (privateMsgId != null || broadcastMsgId != null || groupList.size() > 0) {
            IMLogger.reportInfo("pull offline messages");
            if (groupList.size() <= 10) {
                IMLogger.reportWarn("pull offline messages of private:%s, "
                                + "broadcast :%s, group:%d个",
                        privateMsgId, broadcastMsgId,
                        groupList.size());
                syncMessages(privateMsgId, broadcastMsgId, groupList);
            } else {
                IMLogger.reportWarn("pull offline messages of private:%s, "
                                + "broadcast:%s, group:%d个",
                        privateMsgId, broadcastMsgId, 10);
                syncMessages(privateMsgId, broadcastMsgId, groupList.subList(0, 10));
                // Integer division; the loop bounds clamp the end of the last batch with Math.min.
                int times = groupList.size() / 10;
                for (int i = 1; i <= times; i++) {
                    int start = 10 * i;
                    int end = Math.min(start + 10, groupList.size());
                    IMLogger.reportWarn("pull offline messages of group:%d个", end - start);
                    syncMessages(null, null, groupList.subList(start, end));
                }
            }
        }
    }

    /**
     * Pulls one page per request, synchronously, and delivers each page as offline messages. After
     * each page it rereads the ids that deliverMessages just persisted. It repeats the request
     * only for channels whose more flag is set; a channel whose flag is false is nulled out of the
     * next request. It returns once no flag is set, and any failure ends the loop and is only
     * logged.
     */
    public final void syncMessages(String privateMessage, String broadcastId,
                                   List<Map.Entry<String, String>> groupList) {
        SyncMessageMaker syncMessageMaker = SyncMessageMaker.builder()
                .setUser(uid, token)
                .setAppId(appId)
                .setAppSecret(appSecret)
                .setClientId(clientId)
                .setPrivateMsgId(privateMessage)
                .setBroadcastMsgId(broadcastId)
                .setGroupList(groupList)
                .build();
        try {
            // keep pulling while the server reports more messages
            while (true) {
                SyncMessageMaker.SyncMessageData syncMessageData
                        = AlContext.executor().submit(syncMessageMaker).get();
                // Must run before the ids are reread below, since it is what persists the newest
                // ids from this page.
                this.deliverMessages(syncMessageData.messages, true);
                String notifyId = globalPersist.getPref("BROADCAST_MSG_INFO")
                        .getString("BROADCAST_MSG_ID_KEY", null);
                String privateId = persist.getPref("PRIVATE_MSG_INFO")
                        .getString("PRIVATE_MSG_ID_KEY", null);
                SimplePref groupPref = persist.getPref("GROUP_MSG_INFO");
                List<Map.Entry<String, String>> groupIds = new LinkedList<>();
                // Only groups from the original batch are continued, and only those that have a
                // stored id.
                for (Map.Entry<String, String> item : groupList) {
                    String groupId = groupPref.getString(item.getKey(), null);
                    if (groupId != null) {
                        groupIds.add(new AbstractMap.SimpleEntry<>(item.getKey(), groupId));
                    }
                }
                boolean privateMore = syncMessageData.privateMore,
                        notifyMore = syncMessageData.broadcastMore,
                        groupMore = syncMessageData.groupMore;

                if (!privateMore) {
                    privateId = null;
                }
                if (!notifyMore) {
                    notifyId = null;
                }
                if (!groupMore) {
                    groupIds = null;
                }

                if (!privateMore && !notifyMore && !groupMore) {
                    return;
                }

                syncMessageMaker = SyncMessageMaker.builder()
                        .setUser(uid, token)
                        .setAppId(appId)
                        .setAppSecret(appSecret)
                        .setClientId(clientId).setPrivateMsgId(privateId)
                        .setBroadcastMsgId(notifyId)
                        .setGroupList(groupIds)
                        .build();
            }
        } catch (Throwable throwable) {
            IMLogger.logException(throwable);
        }
    }

    /**
     * Records each message's id as the newest for its channel before building its model. Type 1
     * updates the private id, type 2 the id for the group named in its to field, and type 3 the
     * global broadcast id. Other types are still delivered but change no id. A message that throws
     * is logged as base64 and skipped, and the callback still runs, even with an empty list.
     */
    public final void deliverMessages(List<PBThee.Message> messages, boolean offline) {
        ArrayList<NotifyModel> list = new ArrayList<>();
        for (com.mivaria.operate.im.message.PBThee.Message msg : messages) {
            //report
            IMLogger.reportMessage(msg, offline);
            try {
                long messageId = msg.getId();
                int messageType = msg.getType().getNumber();
                if (messageType == 1) {
                    persist.getPref("PRIVATE_MSG_INFO").putString("PRIVATE_MSG_ID_KEY",
                            String.valueOf(messageId));
                } else if (messageType == 2) {
                    persist.getPref("GROUP_MSG_INFO").putString(msg.getTo(),
                            String.valueOf(messageId));
                } else if (messageType == 3) {
                    globalPersist.getPref("BROADCAST_MSG_INFO").putString(
                            "BROADCAST_MSG_ID_KEY", String.valueOf(messageId));
                }
                NotifyModel model = new NotifyModel();
                model.setMsgId(messageId);
                model.setMsgType(messageType);
                model.setTitle(msg.getFrom());
                model.setContent(msg.getTo());
                model.setExpireTime(msg.getTime());
                model.setPayload(msg.getBody().toByteArray());
                list.add(model);
            } catch (Throwable throwable) {
                IMLogger.reportError("protobuf parse error=%s",
                        new String(Base64.encode(msg.toByteArray(), 0)));
                IMLogger.logException(throwable);
            }
        }
        callback.onMessages(list);
    }

    /**
     * Chooses one of three paths, then always calls createConnection. An expired config is
     * reloaded with no delay. Otherwise, while fewer than MAX_RECONNECT_ATTEMPTS tries have run,
     * it sleeps with exponential backoff. Once that limit is reached it resets the count and
     * switches to the next node with no delay. The sleep blocks the calling thread.
     */
    public final void reconnect() {
        if (serviceStatus != 0) {
            return;
        }
        if (CloudConfigMaker.isExpired(config)) {
            IMLogger.reportInfo("overdue configuration ，reload configuration");
            this.queryConfig();
        } else if (reconnectCount.get() < MAX_RECONNECT_ATTEMPTS) {
            IMLogger.reportWarn("reconnect, count=%s", reconnectCount.get() + 1);
            // With the defaults (initialDelay 3, factor 1.8, cap 300, jitter 0.3), the first try
            // gives 3*1.8 = 5.4 s, jittered to between 3.78 and 7.02. The second try starts from
            // that jittered value, e.g. 5.4*1.8 = 9.72, before jitter.
            if (reconnectCount.get() == 0) {
                reconnectDelay = config.getInitialDelay();
            }
            reconnectDelay = Math.min(reconnectDelay * config.getBackoffFactor(),
                    config.getReconnectMaxDelay());
            reconnectDelay = reconnectDelay * (1 + config.getJitterRatio()
                    * (2 * Math.random() - 1));
            try {
                // The cast drops the fraction, so 3.78 s sleeps 3 s. An interrupt is only logged,
                // and the attempt still counts.
                TimeUnit.SECONDS.sleep((long) reconnectDelay);
            } catch (Throwable throwable) {
                IMLogger.logException(throwable);
            }
            reconnectCount.incrementAndGet();
        } else {
            IMLogger.reportInfo("number of connection attempts: %d，switch node",
                    MAX_RECONNECT_ATTEMPTS);
            // Count is reset so the new node gets a full set of delayed tries.
            reconnectCount.set(0);
            this.switchNode();
        }
        createConnection();
    }

    /**
     * Sends an empty-body packet with opcode 3; sessionId is only logged, not sent. Does nothing
     * before the first createConnection.
     */
    public void restoreSession() {
        if (connect != null) {
            IMLogger.reportWarn("restore; sessionId=%s", sessionId);
            connect.sendPacket(3, 0,
                    0, new byte[0]);
        }
    }

    /**
     * Replaces any existing connection with one to the host:port currently held by ImProvider. The
     * heartbeat delay is scaled by 1000, so the default 60 becomes 60000. The listener is attached
     * before connect() is called.
     */
    public void createConnection() {
        if (serviceStatus != 0) {
            return;
        }
        checkParameters();
        IMLogger.reportInfo("create connection");
        // The session value must have the form host:port; without a colon the index [1] throws.
        String hostName = ImProvider.getSessionUid().split(":")[0];
        int port = Integer.parseInt(ImProvider.getSessionUid().split(":")[1]);
        long heartbeatDelay = (long) (this.config.getHeartbeatDelay() * 1000);
        connect = new Connect(hostName, port, heartbeatDelay);

        connect.addListener(new Connect.Listener() {
            @Override
            public void onConnected() {
                IMLogger.reportInfo("connection connected");
                //send authorization request
                GeneratedMessageLite req = new PBAuthMaker(appId, clientId,
                        uid, token, aesKey).make();
                connect.sendPacket(0,
                        0,
                        SEQUENCE.getAndIncrement(),
                        req.toByteArray());
            }

            @Override
            public void onPacket(byte opcode, int flag, int seqId, byte[] data) {
                // Opcode 4 is dropped before any decryption or logging.
                if (opcode == 4) {
                    return;
                }
                IMLogger.reportInfo("receive packet");
                // the raw packet is kept for logging, the decrypted body is parsed
                byte[] decrypted = new byte[0];
                // Empty bodies skip decryption and are parsed as zero bytes. A failed decrypt
                // drops the whole packet.
                if (data.length > 0) {
                    try {
                        decrypted = AES.decrypt(data, aesKey.getBytes());
                    } catch (Throwable throwable) {
                        IMLogger.reportError("packet decrypt error=%s",
                                new String(Base64.encode(data, 0)));
                        IMLogger.logException(throwable);
                        return;
                    }
                }
                switch (opcode) {
                    case 1:
                        IMLogger.reportInfo("receive message of auth_response; opcode=%d; seqId=%d",
                                opcode, seqId);
                        try {
                            PBThee.HandshakeResp handshakeResp = PBThee.HandshakeResp.parseFrom(decrypted);
                            // Stored even when the code is not SUCCESS.
                            sessionId = handshakeResp.getSessionId();
                            IMLogger.reportInfo("authorize access; code=%s; session_id=%s, ",
                                    handshakeResp.getCode(), handshakeResp.getSessionId());
                            // A refused auth neither goes online nor syncs.
                            if (handshakeResp.getCode() != PBThee.Code.SUCCESS) {
                                updateState(State.ERROR);
                                break;
                            }
                            // 会话握手逻辑
                            onHandshake(handshakeResp);
                            //更新群同步数据，剔除过期群
                            removeStaleGroups(handshakeResp.getGroupsList());

                            // Reached only after a successful handshake and group cleanup.
                            if (config.isSyncOffline()) {
                                IMLogger.reportInfo("sync offline message");
                                pullOfflineMessages();
                            }
                        } catch (Throwable throwable) {
                            // Logs the raw encrypted data, not the decrypted bytes.
                            IMLogger.reportError("protobuf parse error=%s",
                                    new String(Base64.encode(data, 0)));
                        }
                        break;
                    case 64:
                        IMLogger.reportInfo("receive message of force_upload_report; opcode=%d;"
                                + " seqId=%d", opcode, seqId);
                        // addUnique returns false only for a seqId not yet queued, so a repeated
                        // packet is neither acted on nor acknowledged again. The reply echoes the
                        // seqId with opcode 20 and an empty body.
                        if (!msgDuplicateQueue.addUnique(String.valueOf(seqId))) {
                            IMLogger.flushReport();
                            //send receipt_request
                            connect.sendPacket(
                                    20,
                                    0,
                                    seqId,
                                    new byte[0]);
                        }
                        break;
                    case 65:
                        IMLogger.reportInfo("receive message of sync_group_message; opcode=%d;"
                                + " seqId= %d", opcode, seqId);
                        if (!msgDuplicateQueue.addUnique(String.valueOf(seqId))) {
                            try {
                                // The acknowledgement goes out only if parsing and group cleanup
                                // both succeed.
                                PBThee.SyncGroupNotify syncGroupNotify = PBThee.SyncGroupNotify.parseFrom(decrypted);
                                removeStaleGroups(syncGroupNotify.getGroupsList());
                                connect.sendPacket(20,
                                        0,
                                        seqId,
                                        new byte[0]);
                            } catch (Throwable throwable) {
                                IMLogger.logException(throwable);
                            }
                        }
                        break;
                    case 48:
                        IMLogger.reportWarn("receive message of push; opcode=%d; seqId=%d",
                                opcode, seqId);
                        if (!msgDuplicateQueue.addUnique(String.valueOf(seqId))) {
                            try {
                                // The acknowledgement is sent after deliverMessages returns. A
                                // parse failure leaves the packet unacknowledged while its seqId
                                // stays queued, so a resend is ignored.
                                PBThee.PushNotify pushNotify = PBThee.PushNotify.parseFrom(decrypted);
                                deliverMessages(pushNotify.getMessagesList(),
                                        false);
                                //send receipt_request
                                IMLogger.reportInfo("send message of receipt_request_message;"
                                                + " opcode=%d; seqId=%d",
                                        opcode, seqId);
                                connect.sendPacket(20,
                                        0,
                                        seqId,
                                        new byte[0]);
                            } catch (Throwable e) {
                                IMLogger.logException(e);
                            }
                        }
                        break;
                    case 21:
                        IMLogger.reportInfo("receive message of receipt_response; opcode=%d; "
                                + "seqId= %d", opcode, seqId);
                        // Frees the seqId so that a later packet with the same seqId is handled
                        // again.
                        msgDuplicateQueue.remove(String.valueOf(seqId));
                        break;
                    default:
                        //unknown message
                        IMLogger.reportError("unknown type of packet=%d, base64=%s",
                                opcode, new String(Base64.encode(data, 0)));
                        break;
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                IMLogger.reportError("disconnect connection");
                IMLogger.logException(e);
                updateState(State.OFFLINE);
                reconnect();
            }

        });
        connect.connect();
    }

    /**
     * Deletes every stored group id whose key is not in groups; an empty list clears all of them.
     * Deleted groups are left out of later offline pulls until a new message for them is
     * delivered.
     */
    public final void removeStaleGroups(List<String> groups) {
        SimplePref groupPref = persist.getPref("GROUP_MSG_INFO");
        Map<String, ?> all = groupPref.getAll();

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            boolean isJoined = false;
            for (String groupId : groups) {
                if (groupId.equals(entry.getKey())) {
                    isJoined = true;
                }
            }
            //not joined, remove it
            if (!isJoined) {
                groupPref.remove(entry.getKey());
            }
        }
    }

    /**
     * Moves to the next ring entry; the change takes effect at the next createConnection.
     */
    public final void switchNode() {
        ImProvider.setSessionUid(config.getRingQueue().next());
    }

    /**
     * Resets the retry count so the next backoff starts again from initialDelay.
     */
    public final void onHandshake(PBThee.HandshakeResp handshakeResp) {
        reconnectCount.set(0);
        updateState(State.ONLINE);
        ImProvider.setServerEnv(handshakeResp.getSessionId());
        this.connect.setSessionId(handshakeResp.getSessionId());
    }

    /**
     * The callback fires only on an actual change, so repeated OFFLINE errors notify once.
     */
    public final void updateState(State state) {
        if (this.state != state) {
            this.state = state;
            callback.onStateChanged(state);
        }
    }

    @Override
    public void close() {
        IMLogger.reportInfo("close connection");
        this.reconnectCount.set(0);
        if (connect != null) {
            connect.clearListeners();
            connect.close();
        }
    }

    /**
     * FIFO of recent keys bounded by capacity, with a set mirroring it for constant-time lookup.
     * Every method is synchronized, which keeps the queue and the set in step.
     */
    public static class DuplicateQueue<T> {
        public final int capacity;
        public final LinkedList<T> queue = new LinkedList<>();
        public final HashSet<T> set = new HashSet<>();

        public DuplicateQueue(int capacity) {
            this.capacity = capacity;
        }

        /**
         * Makes room before checking, so even a duplicate can evict the oldest entry: with 250
         * entries queued, adding any key removes the first one. Returns true if the key was
         * already present and false after adding it.
         */
        public synchronized boolean addUnique(T t) {
            while (queue.size() >= capacity) {
                evictOldest();
            }
            if (set.contains(t)) {
                return true;
            }
            queue.add(t);
            set.add(t);
            return false;
        }

        public synchronized int size() {
            return queue.size();
        }

        public synchronized void remove(T t) {
            // LinkedList.remove scans the list, so its cost grows with the number of entries.
            queue.remove(t);
            set.remove(t);
        }

        public synchronized void evictOldest() {
            T t = queue.removeFirst();
            set.remove(t);
        }

        public synchronized void clear() {
            queue.clear();
            set.clear();
        }
    }

    /**
     * onStateChanged receives only real changes; onMessages receives each delivered batch, even an
     * empty one.
     */
    public interface Callback {

        void onStateChanged(State state);

        void onMessages(ArrayList<NotifyModel> models);

    }
}
