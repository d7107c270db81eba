/*
 * Drives two logins through the Player harness. The first account's record in the server file has
 * a state whose popup title ManualCheckDialog must show. Switching account from that dialog leads
 * to a second login whose record names another channel, and SyncDialog shows that channel.
 * Confirming the sync completes the login.
 */
package com.mivaria.operate.anti;

import static com.mivaria.operate.Player.text;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;

import com.mivaria.operate.Player;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The heartbeat answers from the real-name state that the stand-in's file holds for an account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealNameStatePlayerTest {

    @Test
    public void aRecordUnderReviewIsToldSoAndOneOnAnotherChannelIsSynced() throws Exception {
        Player player = new Player().init();
        JSONObject anti = player.server.file.getJSONObject("heartbeat"), records = anti.getJSONObject("realname");
        Player.typePasswordLogin(player.openLoginDialog(), "13800005555", "pw-1");
        Dialog review = Player.awaitDialog("ManualCheckDialog");
        // The popup is looked up by the record's own state, so the expected title follows whatever
        // state the file gives 13800005555.
        assertEquals(anti.getJSONObject("popups").getJSONObject(records.getJSONObject("13800005555").getString("state")).getString("title"),
                text(review, "thee_ope_manual_id_atv_title"));
        review.findViewById(Res.id("thee_ope_manual_id_ll_account")).performClick(); // the player switches account
        Player.idleFor(1000); // the dialog closes a moment later

        player.factory.adtUser().login(player.activity); // the agreement was accepted before
        Player.typePasswordLogin(Player.awaitDialog("LoginDialog"), "13800004444", "pw-2");
        Dialog sync = Player.awaitDialog("SyncDialog");
        // The channel text comes from the second account's record, not from a fixed string.
        assertEquals(records.getJSONObject("13800004444").getString("channel"), text(sync, "thee_ope_anti_sync_id_tv_channel_external"));
        sync.findViewById(Res.id("thee_ope_anti_sync_id_tv_commit")).performClick();
        // Confirming the sync is what lets this login finish and reach the game's listener.
        assertEquals("login success 10002_1", player.awaitHeard("login"));
        player.stop();
    }
}
