package com.mivaria.operate.anti;

import static com.mivaria.operate.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;

import com.mivaria.operate.Player;
import com.mivaria.operate.anti.view.AgaDialog;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** The heartbeat (signed, as the file requires) asks a new account for its real name; a minor plays the file's minutes, then is stopped, also after logging in again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealNamePlayerTest {

    @Test
    public void aNewAccountIsAskedForItsRealNameAndAMinorPastThePlayTimeIsStopped() throws Exception {
        Player player = new Player();
        // The minor's play time is set to one minute. The popups' texts below are read from this
        // same file.
        JSONObject anti = player.server.file.getJSONObject("heartbeat").put("minor_play_minutes", 1);
        player.server.file.getJSONObject("config").getJSONObject("anti").put("interval", 10); // a heartbeat each 10 s of play
        Player.typePasswordLogin(player.init().openLoginDialog(), "13800001111", "pw-1");

        Dialog auth = Player.awaitDialog("AuthDialog");
        assertEquals(anti.getJSONObject("popups").getJSONObject("no_record").getString("title"), text(auth, "thee_ope_anti_auth_id_atv_title"));
        assertFalse(auth.findViewById(Res.id("thee_ope_anti_auth_id_tv_commit")).isEnabled()); // nothing typed yet
        ((EditText) auth.findViewById(Res.id("thee_ope_anti_auth_id_edt_name"))).setText("Li Lei");
        EditText idcard = auth.findViewById(Res.id("thee_ope_anti_auth_id_edt_identify"));
        // This ten-digit number is refused, and the warning tip shows the refusal while the dialog
        // stays open.
        idcard.setText("1101012010");
        auth.findViewById(Res.id("thee_ope_anti_auth_id_tv_commit")).performClick();
        Player.await(() -> !text(auth, "thee_ope_anti_auth_id_atv_warn_tip").isEmpty());
        assertEquals("invalid real-name information", text(auth, "thee_ope_anti_auth_id_atv_warn_tip"));

        Player.idleFor(2000); // the player takes a moment to mend the number
        idcard.setText("110101201001010015"); // born 2010: a minor
        auth.findViewById(Res.id("thee_ope_anti_auth_id_tv_commit")).performClick();
        assertEquals("login success 10001_1", player.awaitHeard("login")); // the minor plays
        // 50 s is under the one-minute limit, so the limit dialog must not have shown yet.
        Player.idleFor(50_000); // 50 s of play: the minute is not up
        assertNotEquals("AgaDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        // awaitDialog waits on past the minute until the limit dialog appears.
        Dialog limit = Player.awaitDialog("AgaDialog");
        assertEquals(anti.getJSONObject("popups").getJSONObject("time_up").getString("content"), text(limit, "thee_ope_aga_id_atv_title"));

        player.factory.adtUser().logout(player.activity); // the game logs the player out, then in again
        player.factory.adtUser().login(player.activity);
        Dialog again = Player.awaitDialog("AgaDialog");
        // Logging in again shows a new limit dialog rather than reusing the first.
        assertTrue(again != limit && again.isShowing() && again instanceof AgaDialog);
        // The second login is stopped by the limit, so the game heard only one login.
        assertEquals(1, player.heard.stream().filter(s -> s.startsWith("login")).count());
        player.stop();
    }
}
