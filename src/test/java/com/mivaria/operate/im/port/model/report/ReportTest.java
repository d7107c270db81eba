package com.mivaria.operate.im.port.model.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.ImStandInServer;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ImProvider.setContext(app);
        AlContext.appContext = app;
        // the header carries the app version, and a protobuf setter refuses null
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        App.cachedAppInfo = null;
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
        StandInServer backend = new StandInServer(0).start();
        ImStandInServer im = new ImStandInServer(backend).start();
        JSONObject keys = backend.file.getJSONObject("config").getJSONObject("im");
        ImProvider.appId = keys.getString("app_key");
        ImProvider.appSecret = keys.getString("app_secret");
        UrlProvider.baseUrl = backend.origin();
        NetworkContext.init(RuntimeEnvironment.getApplication());

        addTenEvents();
        final DBManager db = DBManager.getInstance();
        waitFor(() -> db.getReceiptManager().count() + db.getLogManager().getCount() == 10);

        new ReportUploadTask().run();
        waitFor(() -> !im.reports.isEmpty());
        PBThee.ReportReq req = im.reports.get(0);
        assertEquals(keys.getString("app_key"), req.getHeader().getAppId());
        assertEquals(10, req.getEventsCount());
        // logs go before receipts
        assertEquals(PBThee.Event.Type.RUNTIME_LOG, req.getEvents(0).getType());
        assertEquals(PBThee.Event.Type.MESSAGE_RECEIPT, req.getEvents(9).getType());
        assertEquals(0, db.getReceiptManager().count() + db.getLogManager().getCount());
        im.stop();
        backend.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
