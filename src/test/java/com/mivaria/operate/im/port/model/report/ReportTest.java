package com.mivaria.operate.im.port.model.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.LoopbackNetwork;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.bean.ReceiptModel;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.task.ReportUploadTask;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.security.AES;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    static final String SECRET = "0123456789abcdef";

    HttpServer server;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ImProvider.setContext(app);
        AlContext.appContext = app;
        // the header carries the app version, and a protobuf setter refuses null
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        App.cachedAppInfo = null;
        ImProvider.appId = "app-1";
        ImProvider.appSecret = SECRET;
        DBManager.getInstance().init(app);
        ReportInstance.getInstance().getPendingEvents().clear();

        Config config = new Config();
        config.setLogEnabled(true);
        config.setReceiptEnabled(true);
        config.setLogLevel(PBThee.RuntimeLogEvent.Level.INFO.getNumber());
        config.setReportLimit(100);
        config.setReportLocalStorageNum(500);
        config.setReportCompressEnabled(true);
        config.setReportCompressMinBytes(64);
        config.setReceiptExcludeFields(Collections.singleton("body"));
        ReportInstance.getInstance().setConfig(config);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** One receipt and nine logs: the tenth event flushes the queue into the two tables. */
    void addTenEvents() {
        Report.debug("below the configured level, dropped");
        Report.addMessageReceipt(PBThee.Message.newBuilder().setId(42).setFrom("a").setTo("b")
                .setType(PBThee.Message.Type.PRIVATE).setBody(ByteString.copyFromUtf8("secret")).build(), true);
        for (int i = 1; i <= 9; i++) {
            Report.info("log %d", i);
        }
        assertEquals(0, ReportInstance.getInstance().getPendingEvents().size());
    }

    @Test
    public void flushStoresQueuedEventsAsRows() throws Exception {
        addTenEvents();
        final DBManager db = DBManager.getInstance();
        waitFor(() -> db.getReceiptManager().count() == 1 && db.getLogManager().getCount() == 9);

        List<LogModel> logs = db.getLogManager().query(0, -1);
        PBThee.RuntimeLogEvent first = PBThee.RuntimeLogEvent.parseFrom(logs.get(0).getEvent().getData());
        assertEquals("log 1", first.getMsg().toStringUtf8());
        assertEquals(PBThee.RuntimeLogEvent.Level.INFO, first.getLevel());

        ReceiptModel receipt = db.getReceiptManager().query(0, -1).get(0);
        assertEquals(PBThee.Event.Type.MESSAGE_RECEIPT, receipt.getEvent().getType());
        PBThee.MessageReceiptEvent event = PBThee.MessageReceiptEvent.parseFrom(receipt.getEvent().getData());
        assertEquals(PBThee.MessageReceiptEvent.Status.OFFLINE, event.getStatus());
        assertEquals(42, event.getMessage().getId());
        assertTrue("excluded field is cleared", event.getMessage().getBody().isEmpty());
    }

    @Test
    public void uploadSendsStoredRowsAndDeletesThem() throws Exception {
        final BlockingQueue<byte[]> bodies = new LinkedBlockingQueue<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/report", exchange -> {
            byte[] raw = AES.decrypt(readAll(exchange.getRequestBody()), SECRET.getBytes());
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            bodies.add(gzip ? readAll(new GZIPInputStream(new ByteArrayInputStream(raw))) : raw);
            byte[] out = PBThee.Result.newBuilder().setCode(PBThee.Code.SUCCESS)
                    .setData(PBThee.ReportResp.newBuilder().build().toByteString()).build().toByteArray();
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        UrlProvider.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        NetworkContext.networkImpl = new LoopbackNetwork();

        addTenEvents();
        final DBManager db = DBManager.getInstance();
        waitFor(() -> db.getReceiptManager().count() + db.getLogManager().getCount() == 10);

        new ReportUploadTask().run();
        byte[] body = bodies.poll(10, TimeUnit.SECONDS);
        PBThee.ReportReq req = PBThee.ReportReq.parseFrom(body);
        assertEquals("app-1", req.getHeader().getAppId());
        assertEquals(10, req.getEventsCount());
        // logs go before receipts
        assertEquals(PBThee.Event.Type.RUNTIME_LOG, req.getEvents(0).getType());
        assertEquals(PBThee.Event.Type.MESSAGE_RECEIPT, req.getEvents(9).getType());
        assertEquals(0, db.getReceiptManager().count() + db.getLogManager().getCount());
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
