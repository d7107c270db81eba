package com.mivaria.operate.im.port.model.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.LoopbackNetwork;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.component.MultiPersist;
import com.mivaria.operate.im.port.model.im.internal.Protocol;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.security.AES;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class IMClientTest {
    static final String SECRET = "0123456789abcdef";

    HttpServer http;
    ServerSocket tcp;
    Socket peer;
    IMClient client;

    final List<State> states = new ArrayList<>();
    final List<NotifyModel> delivered = new ArrayList<>();
    final BlockingQueue<int[]> packets = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        if (client != null) client.close();
        if (peer != null) peer.close();
        if (tcp != null) tcp.close();
        if (http != null) http.stop(0);
    }

    @Test
    public void connectsAuthenticatesAndDeliversPushedMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImProvider.setContext(app);
        AlContext.appContext = app;
        // the header carries the app version, and a protobuf setter refuses null
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        App.cachedAppInfo = null;
        DBManager.getInstance().init(app);
        NetworkContext.networkImpl = new LoopbackNetwork();

        tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        startNodesServer("127.0.0.1:" + tcp.getLocalPort());
        Thread reader = new Thread(() -> {
            try {
                peer = tcp.accept();
                DataInputStream in = new DataInputStream(peer.getInputStream());
                while (true) {
                    byte[] header = new byte[12];
                    in.readFully(header);
                    int length = ((header[8] & 0xff) << 24) | ((header[9] & 0xff) << 16)
                            | ((header[10] & 0xff) << 8) | (header[11] & 0xff);
                    byte[] rest = new byte[length + 4];
                    in.readFully(rest);
                    // opcode, sequence, body length
                    packets.add(new int[]{header[1], ((header[6] & 0xff) << 8) | (header[7] & 0xff), length});
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();

        client = new IMClient("app-1", SECRET, "client-1", "uid-1", "token-1", new IMClient.Callback() {
            @Override
            public void onStateChanged(State state) {
                states.add(state);
            }

            @Override
            public void onMessages(ArrayList<NotifyModel> models) {
                delivered.addAll(models);
            }
        });
        client.createConnection();

        int[] auth = nextPacket();
        assertEquals(0, auth[0]);
        assertTrue("handshake carries the encrypted key and header", auth[2] > 0);

        send(1, 1, PBThee.HandshakeResp.newBuilder().setSessionId("session-1").build());
        waitFor(() -> states.contains(State.ONLINE));
        assertEquals("session-1", ImProvider.getServerEnv());

        send(48, 5, push(42, "{\"n\":1}"));
        waitFor(() -> delivered.size() == 1);
        NotifyModel model = delivered.get(0);
        assertEquals(42, model.getMsgId());
        assertEquals(1, model.getMsgType());
        assertEquals("{\"n\":1}", new String(model.getPayload()));
        assertReceipt(5);
        // the private cursor moves to the delivered message
        assertEquals("42", MultiPersist.of("app-1", "client-1", "uid-1", "token-1")
                .getPref("PRIVATE_MSG_INFO").getString("PRIVATE_MSG_ID_KEY", null));

        // a repeated sequence id is neither delivered nor acknowledged again
        send(48, 5, push(42, "{\"n\":1}"));
        send(48, 6, push(43, "{\"n\":2}"));
        waitFor(() -> delivered.size() >= 2);
        assertEquals(43, delivered.get(1).getMsgId());
        assertReceipt(6);
        assertEquals(2, delivered.size());
    }

    void startNodesServer(String address) throws Exception {
        final byte[] nodes = PBThee.Result.newBuilder().setCode(PBThee.Code.SUCCESS)
                .setData(PBThee.ConnectorNodeResp.newBuilder()
                        .setNode(PBThee.Node.newBuilder().addAddrs(address).setHeartbeat(60)
                                .setHeartbeatMax(240).setHeartbeatStep(2)
                                .setBackoff(PBThee.Backoff.newBuilder().setBaseDelay(3).setMaxDelay(300)
                                        .setFactor(1.8f).setJitter(0.3f)))
                        .setConfig(PBThee.Config.newBuilder().setReportEvent(
                                PBThee.Config.ReportEvent.newBuilder().setInterval(300).setLimit(100)
                                        .setLocalStorageMaxNum(500)))
                        .setCacheMaxAge(600)
                        .build().toByteString())
                .build().toByteArray();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/v1/connector/nodes", exchange -> {
            exchange.getRequestBody().close();
            exchange.sendResponseHeaders(200, nodes.length);
            exchange.getResponseBody().write(nodes);
            exchange.close();
        });
        http.start();
        UrlProvider.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    static PBThee.PushNotify push(long id, String body) {
        return PBThee.PushNotify.newBuilder().addMessages(PBThee.Message.newBuilder().setId(id)
                .setType(PBThee.Message.Type.PRIVATE).setFrom("sender").setTo("uid-1")
                .setTime(1700000000L).setBody(ByteString.copyFromUtf8(body))).build();
    }

    /** Bodies from the server are encrypted with the key the client generated for this session. */
    void send(int opcode, int sequence, com.google.protobuf.MessageLite message) throws Exception {
        byte[] body = AES.encrypt(message.toByteArray(), client.aesKey.getBytes());
        OutputStream out = peer.getOutputStream();
        out.write(Protocol.encodePacket((byte) opcode, (byte) 0, sequence, body));
        out.flush();
    }

    void assertReceipt(int sequence) throws Exception {
        int[] receipt = nextPacket();
        assertEquals(20, receipt[0]);
        assertEquals(sequence, receipt[1]);
    }

    /** Runs the main looper, where Connect delivers packets, until the peer has read a packet. */
    int[] nextPacket() throws Exception {
        final int[][] got = new int[1][];
        waitFor(() -> (got[0] = packets.poll()) != null);
        return got[0];
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
