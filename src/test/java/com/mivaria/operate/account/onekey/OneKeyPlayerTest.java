/*
 * Opens Player's login dialog and checks its labels against the sdk_popup_login words in Player's
 * server file. It then clicks the one-key entry and checks the accept dialog's title, tips and
 * first button against accept_protocol. After accepting, it waits for the login result and checks
 * that the one-key chain of endpoints was called.
 */
package com.mivaria.operate.account.onekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.mivaria.operate.Player.text;

import android.app.Application;
import android.app.Dialog;

import com.mivaria.operate.Player;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The login dialog in the words of the stand-in's label, and one-key login through the carrier's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OneKeyPlayerTest {

    @Test
    public void theLoginDialogSaysItsWordsAndOneKeyLogsTheSimsNumberIn() throws Exception {
        Player player = new Player().init();
        // The expected words come from the same JSON the server serves, so the test follows any
        // change to that file.
        JSONObject words = player.server.file.getJSONObject("labels").getJSONObject("sdk_popup_login");
        Dialog dialog = player.openLoginDialog();
        assertEquals(words.getJSONObject("enter").getString("onekey"), text(dialog, "thee_ope_login_id_tv_onekey_login"));
        // isShown also needs every ancestor to be visible, so this checks that the entry is really
        // offered.
        assertTrue(dialog.findViewById(Res.id("thee_ope_login_id_tv_onekey_login")).isShown());
        assertEquals(words.getJSONObject("enter").getString("phone"), text(dialog, "thee_ope_login_id_tv_enter_phone"));
        assertEquals(words.getString("protocol"), text(dialog, "thee_ope_login_id_tv_protocol"));

        dialog.findViewById(Res.id("thee_ope_login_id_tv_onekey_login")).performClick();
        Dialog ask = Player.awaitDialog("CheckProtocolDialog");
        JSONObject accept = words.getJSONObject("accept_protocol");
        assertEquals(accept.getString("title"), text(ask, "thee_ope_account_check_protocol_id_atv_title"));
        assertEquals(accept.getString("tips"), text(ask, "thee_ope_account_check_protocol_id_atv_tips"));
        assertEquals(accept.getJSONArray("buttons").getJSONObject(0).getString("name"), text(ask, "thee_ope_account_check_protocol_id_tv_accept"));
        ask.findViewById(Res.id("thee_ope_account_check_protocol_id_tv_accept")).performClick();

        assertEquals("login success 10001_1", player.awaitHeard("login"));
        // the carrier's token went to the one-key service, whose token went to onekey-login
        assertTrue(player.server.calls.containsAll(List.of("client-config", "phone-login", "onekey-login")));
        player.stop();
    }
}
