package com.mivaria.operate.im;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mivaria.operate.Player;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.provider.OperateProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** After login, IM reaches the IM stand-in at the setting's origin as the player and takes its pushes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstantMessageTest {

    @Test
    public void loggedInPlayerGoesOnlineAndGetsEachPushOnce() throws Exception {
        Player player = new Player().init();
        player.server.file.remove("reddot"); // no red dot: a mention comes before any
        assertEquals("login success 10001_1", player.passwordLogin("13800003333", "pw-1"));
        List<PushResult> received = new CopyOnWriteArrayList<>();
        // The listener is added before IM starts, so no push can arrive unheard.
        OperateProvider.getInstance().getInstantMessage().addMessageListener(received::addAll);

        player.startIm();
        Player.await(() -> IMContext.getInstance().state == State.ONLINE);
        assertEquals(State.ONLINE, IMContext.getInstance().state);
        // Online is reported once, for the logged-in uid only.
        assertEquals(Arrays.asList("10001"), player.im.online);

        long hello = player.im.post(PBThee.Message.Type.PRIVATE, "gm", "10001",
                "{\"text\":\"hello\",\"exts\":{\"event_type\":11,\"is_mention\":true,\"target_uids\":[\"10001\"]}}", false);
        // pushed twice under one sequence, as a retransmission before the receipt is in
        long welcome = player.im.post(PBThee.Message.Type.GROUP, "gm", "world", "{\"text\":\"welcome\"}", true);
        // once the client has stored reports, the stand-in asks for them; the client reads that after both pushes
        Player.await(() -> player.im.receipts.size() == 2 && DBManager.getInstance().getLogManager().getCount() > 0);
        player.im.requestReports();
        Player.await(() -> !player.im.reports.isEmpty());
        Player.idleFor(20);

        // Two messages were received though three pushes were sent: the repeated sequence is
        // delivered only once.
        assertEquals(2, received.size());
        assertEquals(hello, received.get(0).getId());
        assertEquals("{\"text\":\"welcome\"}", received.get(1).toJsonString());
        assertEquals(PushResult.PushType.GROUP, received.get(1).getType());
        // One receipt per message, in push order, each tagged with the player's uid.
        assertEquals(Arrays.asList("10001 " + hello, "10001 " + welcome), player.im.receipts);
        // Reports carry the uid of the logged-in player.
        assertEquals("10001", player.im.reports.get(0).getHeader().getUid());
        player.stop();
    }
}
