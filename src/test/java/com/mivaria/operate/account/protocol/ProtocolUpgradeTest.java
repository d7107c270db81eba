/*
 * Logs in with a password through Player, raises the agreement version in the server's file, then
 * mimics a fresh start by resetting the user provider, clearing the temporary user provider and
 * turning pre-init off before calling login again. The stored login must then raise
 * ProtocolUpgradeDialog with the agreement's content, and accepting it must finish the login.
 */
package com.mivaria.operate.account.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import com.mivaria.operate.Player;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** When the agreement's version rises, the next start's stored login shows the upgrade, text and all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolUpgradeTest {

    @Test
    public void aRaisedAgreementShowsItsTextOnTheNextStart() throws Exception {
        Player player = new Player().init();
        player.passwordLogin("13800003333", "pw-1");
        JSONObject agreement = player.server.file.getJSONObject("agreement");
        // Raised by one, for example version 3 becomes 4, so the stored acceptance is older than
        // the agreement.
        agreement.put("version", agreement.getInt("version") + 1);

        // The game starts again: the login stored on the device is all that is left.
        OperateProvider.getInstance().getUserProvider().reset();
        OperateProvider.getInstance().getTemporaryUserProvider().clear();
        OperateProvider.getInstance().setPreInitEnabled(false);
        // Cleared so that awaitHeard waits for this login rather than returning the first one's
        // message.
        player.heard.clear();
        player.factory.adtUser().login(player.activity);
        Dialog dialog = Player.awaitDialog("ProtocolUpgradeDialog");
        AlignTextView content = dialog.findViewById(Res.id("thee_ope_protocol_upgrade_id_atv_content"));
        assertTrue(content.isShown());
        // Compares AlignTextView's text field directly with the agreement's content.
        assertEquals(agreement.getString("content"), content.text);

        dialog.findViewById(Res.id("thee_id_tv_positive")).performClick();
        assertEquals("login success 10001_1", player.awaitHeard("login"));
        player.stop();
    }
}
