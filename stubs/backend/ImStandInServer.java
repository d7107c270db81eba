/*
 * STAND-IN for the instant-message server that the SDK's IM service talks to (im/port: CloudConfigMaker,
 * SyncMessageMaker, ReportEventTask over HTTP, IMClient over TCP), which can't be had here. It is not a rebuild:
 * beside the backend stand-in (StandInServer) it answers that server's origin under /v1/ (connector nodes, report,
 * sync: PBThee protobuf, AES with the app secret) and listens on a loopback TCP port of its own, which its nodes
 * answer names. On a TCP connection (PBThee frames) it accepts auth only with a token that the backend stand-in's
 * group-auth issued (others are answered UNAUTHORIZED), answers heartbeats, pushes the messages a caller posts
 * (private, group, broadcast) and takes their receipts, and on a caller's request asks the clients to upload their
 * reports. Its data: standin.json's config.im (app key and secret) and "im-server" (node, report settings, the
 * groups every player is in). Tests start it beside the backend stand-in, new ImStandInServer(backend).start(); both
 * alone with
 *   java -cp <classes> backend.ImStandInServer [port]
 */
package backend;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ImStandInServer {
    final StandInServer backend;
    /** standin.json's "im-server" */
    final JSONObject data;
    final String appId, appSecret;
    final ServerSocket tcp;
    final AtomicLong ids = new AtomicLong();
    /** every message posted, in order: what sync answers from */
    final List<PBThee.Message> messages = new CopyOnWriteArrayList<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** the uid of each authenticated connection */
    public final List<String> online = new CopyOnWriteArrayList<>();
    /** "uid messageId" of each receipt taken */
    public final List<String> receipts = new CopyOnWriteArrayList<>();
    /** what /v1/report brought, in order */
    public final List<PBThee.ReportReq> reports = new CopyOnWriteArrayList<>();

    public ImStandInServer(StandInServer backend) throws Exception {
        this.backend = backend;
        JSONObject im = backend.file.getJSONObject("config").getJSONObject("im");
        appId = im.getString("app_key");
        appSecret = im.getString("app_secret");
        data = backend.file.getJSONObject("im-server");
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        backend.server.createContext("/v1/", this::handle);
    }

    public ImStandInServer start() {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Session session = new Session(tcp.accept());
                    sessions.add(session);
                    Thread reader = new Thread(session, "im-stand-in session");
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException closed) {
            }
        }, "im-stand-in");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() {
        try {
            tcp.close();
            for (Session session : sessions) {
                session.socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The TCP address that the nodes answer names. */
    public String address() {
        return "127.0.0.1:" + tcp.getLocalPort();
    }

    /** The IM token that group-auth issues to a logged-in player: a nonce signed with the app secret. */
    static String issue(JSONObject file, String uid, String nonce) throws Exception {
        return nonce + "." + StandInServer.md5(nonce + uid + file.getJSONObject("config").getJSONObject("im").getString("app_secret"));
    }

    boolean issued(String uid, String token) throws Exception {
        int dot = token.indexOf('.');
        return !uid.isEmpty() && dot > 0 && token.equals(issue(backend.file, uid, token.substring(0, dot)));
    }

    /**
     * A caller's message: kept for sync and pushed to each online connection it is for (private: the uid in to; group:
     * the group in to; broadcast: all). With resend the push goes out twice under one sequence, as when a server
     * retransmits before the receipt is in.
     *
     * @return the message's id
     */
    public long post(PBThee.Message.Type type, String from, String to, String body, boolean resend) throws Exception {
        PBThee.Message message = PBThee.Message.newBuilder().setId(ids.incrementAndGet()).setType(type).setFrom(from)
                .setTo(to).setTime(System.currentTimeMillis() / 1000).setBody(ByteString.copyFromUtf8(body)).build();
        messages.add(message);
        for (Session session : sessions) {
            if (session.uid != null && isFor(message, session.uid)) {
                session.push(message, resend);
            }
        }
        return message.getId();
    }

    /** Sends force_upload_report (opcode 64) to each online connection: its client uploads its stored reports. */
    public void requestReports() throws Exception {
        for (Session session : sessions) {
            if (session.uid != null) {
                session.send(64, session.nextSequence(), new byte[0]);
            }
        }
    }

    boolean isFor(PBThee.Message message, String uid) throws Exception {
        return message.getType() == PBThee.Message.Type.BROADCAST || (message.getType() == PBThee.Message.Type.PRIVATE
                ? uid.equals(message.getTo()) : message.getType() == PBThee.Message.Type.GROUP && groups().contains(message.getTo()));
    }

    List<String> groups() throws Exception {
        List<String> groups = new ArrayList<>();
        JSONArray array = data.getJSONArray("groups");
        for (int i = 0; i < array.length(); i++) {
            groups.add(array.getString(i));
        }
        return groups;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        backend.calls.add(path.substring(1));
        PBThee.Result.Builder result = PBThee.Result.newBuilder().setCode(PBThee.Code.SUCCESS).setMessage("ok");
        try {
            byte[] plain = aes(Cipher.DECRYPT_MODE, appSecret.getBytes(), StandInServer.bytes(exchange.getRequestBody()));
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                plain = StandInServer.bytes(new GZIPInputStream(new ByteArrayInputStream(plain)));
            }
            if (!appId.equals(exchange.getRequestHeaders().getFirst("App-Id"))) {
                result.setCode(PBThee.Code.INVALID_PARAMS).setMessage("unknown app");
            } else if (path.equals("/v1/connector/nodes")) {
                result.setData(nodes().toByteString());
            } else if (path.equals("/v1/report")) {
                reports.add(PBThee.ReportReq.parseFrom(plain));
                result.setData(PBThee.ReportResp.newBuilder().setConfigLastUpdateTime(data.getLong("last_update_time")).build().toByteString());
            } else if (path.equals("/v1/sync")) {
                PBThee.SyncReq req = PBThee.SyncReq.parseFrom(plain);
                if (issued(req.getHeader().getUid(), req.getHeader().getToken())) {
                    result.setData(sync(req.getHeader().getUid(), req).toByteString());
                } else {
                    result.setCode(PBThee.Code.UNAUTHORIZED).setMessage("token not issued");
                }
            } else {
                result.setCode(PBThee.Code.INVALID_PARAMS).setMessage("no such call");
            }
        } catch (Exception e) {
            result.setCode(PBThee.Code.SERVER_ERROR).setMessage(String.valueOf(e));
        }
        byte[] body = result.build().toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    PBThee.ConnectorNodeResp nodes() throws Exception {
        JSONObject node = data.getJSONObject("node"), report = data.getJSONObject("report");
        return PBThee.ConnectorNodeResp.newBuilder()
                .setNode(PBThee.Node.newBuilder().addAddrs(address()).setHeartbeat(node.getInt("heartbeat"))
                        .setHeartbeatMax(node.getInt("heartbeat_max")).setHeartbeatStep(node.getInt("heartbeat_step"))
                        .setBackoff(PBThee.Backoff.newBuilder().setBaseDelay(node.getInt("base_delay")).setMaxDelay(node.getInt("max_delay"))
                                .setFactor((float) node.getDouble("factor")).setJitter((float) node.getDouble("jitter"))))
                .setConfig(PBThee.Config.newBuilder().setLastUpdateTime(data.getLong("last_update_time"))
                        .setReportEvent(PBThee.Config.ReportEvent.newBuilder()
                                .setMessageReceipt(PBThee.Config.ReportEvent.MessageReceipt.newBuilder()
                                        .setEnabled(report.getBoolean("receipts")).setOfflineEnabled(report.getBoolean("offline_receipts")))
                                .setRuntimeLog(PBThee.Config.ReportEvent.RuntimeLog.newBuilder().setEnabled(report.getBoolean("logs"))
                                        .setLevel(PBThee.RuntimeLogEvent.Level.forNumber(report.getInt("log_level"))))
                                .setInterval(report.getInt("interval")).setLimit(report.getInt("limit"))
                                .setLocalStorageMaxNum(report.getInt("local_storage_max_num"))
                                .setCompressEnabled(report.getBoolean("compress")).setCompressMinBytes(report.getInt("compress_min_bytes"))))
                .setCacheMaxAge(data.getInt("cache_max_age")).setSyncOfflineMessage(data.getBoolean("sync_offline_message")).build();
    }

    /** The messages after each cursor the request names; all of them, so "more" stays false. */
    PBThee.SyncResp sync(String uid, PBThee.SyncReq req) throws Exception {
        PBThee.SyncResp.Builder resp = PBThee.SyncResp.newBuilder();
        if (req.hasPrivate()) {
            resp.setPrivate(PBThee.SyncResp.Private.newBuilder().addAllMessages(after(uid, uid, req.getPrivate().getLastSyncId())));
        }
        for (PBThee.SyncReq.Group group : req.getGroupsList()) {
            resp.addGroups(PBThee.SyncResp.Group.newBuilder().setId(group.getId()).addAllMessages(after(uid, group.getId(), group.getLastSyncId())));
        }
        if (req.hasBroadcast()) {
            resp.setBroadcast(PBThee.SyncResp.Broadcast.newBuilder().addAllMessages(after(uid, null, req.getBroadcast().getLastSyncId())));
        }
        return resp.build();
    }

    /** Messages for uid after the cursor: to the given receiver, or broadcasts when to is null. */
    List<PBThee.Message> after(String uid, String to, long last) throws Exception {
        List<PBThee.Message> found = new ArrayList<>();
        for (PBThee.Message message : messages) {
            boolean broadcast = message.getType() == PBThee.Message.Type.BROADCAST;
            if (message.getId() > last && (to == null ? broadcast : !broadcast && to.equals(message.getTo()) && isFor(message, uid))) {
                found.add(message);
            }
        }
        return found;
    }

    /** One TCP connection: frames of a 12-byte header (version, opcode, sub type, 0, sequence, length), body, CRC32. */
    class Session implements Runnable {
        final Socket socket;
        volatile String uid;
        /** the session key the client sent in its auth; every non-empty body is AES with it */
        byte[] key;
        int sequence;
        /** sequence of a push -> its message id, until the receipt */
        final Map<Integer, Long> unreceipted = new HashMap<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] header = new byte[12];
                    in.readFully(header);
                    ByteBuffer fields = ByteBuffer.wrap(header);
                    byte[] body = new byte[fields.getInt(8)];
                    in.readFully(body);
                    in.readInt(); // CRC32
                    if (header[1] == 0) {
                        auth(PBThee.HandshakeReq.parseFrom(body), fields.getInt(4));
                    } else if (uid == null) {
                        break;
                    } else if (header[1] == 3) { // heartbeat, or a restore
                        send(4, 0, new byte[0]);
                    } else if (header[1] == 20) {
                        receipt(fields.getInt(4));
                    }
                }
            } catch (Exception closed) {
            } finally {
                sessions.remove(this);
                if (uid != null) {
                    online.remove(uid);
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** The session key comes RSA-encrypted to the backend stand-in's key pair (the sdk_api_public_key it names). */
        void auth(PBThee.HandshakeReq req, int sequence) throws Exception {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, backend.keyPair.getPrivate());
            key = rsa.doFinal(req.getAesKey().toByteArray());
            PBThee.Header header = PBThee.Header.parseFrom(aes(Cipher.DECRYPT_MODE, key, req.getHeader().toByteArray()));
            if (!appId.equals(header.getAppId()) || !issued(header.getUid(), header.getToken())) {
                // refused with a failure code; the connection ends at the client's next frame other than an auth
                send(1, sequence, PBThee.HandshakeResp.newBuilder().setCode(PBThee.Code.UNAUTHORIZED).build().toByteArray());
                return;
            }
            uid = header.getUid();
            online.add(uid);
            send(1, sequence, PBThee.HandshakeResp.newBuilder().setCode(PBThee.Code.SUCCESS)
                    .setSessionId(Long.toHexString(backend.random.nextLong())).addAllGroups(groups()).build().toByteArray());
        }

        synchronized int nextSequence() {
            return ++sequence;
        }

        synchronized void push(PBThee.Message message, boolean resend) throws Exception {
            int seq = nextSequence();
            unreceipted.put(seq, message.getId());
            byte[] body = PBThee.PushNotify.newBuilder().addMessages(message).build().toByteArray();
            send(48, seq, body);
            if (resend) {
                send(48, seq, body);
            }
        }

        /** A receipt (opcode 20) for a push is kept once; every receipt is answered (opcode 21). */
        synchronized void receipt(int seq) throws Exception {
            Long id = unreceipted.remove(seq);
            if (id != null) {
                receipts.add(uid + " " + id);
            }
            send(21, seq, new byte[0]);
        }

        synchronized void send(int opcode, int seq, byte[] body) throws Exception {
            byte[] payload = body.length == 0 ? body : aes(Cipher.ENCRYPT_MODE, key, body);
            CRC32 crc = new CRC32();
            crc.update(payload);
            socket.getOutputStream().write(ByteBuffer.allocate(16 + payload.length).put((byte) 0x10).put((byte) opcode)
                    .put((byte) 0).put((byte) 0).putInt(seq).putInt(payload.length).put(payload).putInt((int) crc.getValue()).array());
        }
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    public static void main(String[] args) throws Exception {
        StandInServer backend = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        ImStandInServer im = new ImStandInServer(backend).start();
        System.out.println("backend stand-in at " + backend.origin() + ", IM stand-in at " + im.address()
                + "\nsdk_api_public_key=" + backend.publicKey());
    }
}
