/*
 * Plays a full SMS login through Player's dialog: open the phone entry, type a number, ask for a
 * code, accept the terms, then read the code Player's server issued. A wrong code must raise the
 * "wrong SMS code" toast. Retyping the issued code on the same dialog must finish sign-up, seen
 * when AuthDialog appears.
 */
package com.mivaria.operate.account.dialog;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;

import com.mivaria.operate.Player;
import com.mivaria.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/** A typo in the SMS code leaves the code good: the right code then signs the player up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsCodePlayerTest {

    @Test
    public void theRightCodeAfterATypoLogsIn() throws Exception {
        Player player = new Player().init();
        Dialog dialog = player.openLoginDialog();
        dialog.findViewById(Res.id("thee_ope_login_id_tv_enter_phone")).performClick();
        ((EditText) dialog.findViewById(Res.id("thee_ope_login_id_et_account"))).setText("13800006666");
        // Asking for a code first raises the terms dialog, which is accepted on the next line.
        dialog.findViewById(Res.id("thee_ope_login_id_tv_count_down")).performClick();
        Player.awaitDialog("CheckProtocolDialog").findViewById(Res.id("thee_ope_account_check_protocol_id_tv_accept")).performClick();
        // Waits until the server holds a code for this number.
        Player.await(() -> player.server.smsCode("13800006666") != null);
        String code = player.server.smsCode("13800006666");
        EditText field = dialog.findViewById(Res.id("thee_ope_login_id_et_password"));
        // Always differs from the issued code: "000001" when the code is "000000", otherwise
        // "000000".
        field.setText(code.equals("000000") ? "000001" : "000000"); // a typo first
        dialog.findViewById(Res.id("thee_ope_login_id_tv_login")).performClick();
        Player.await(() -> ShadowToast.showedToast("wrong SMS code"));
        assertTrue(ShadowToast.showedToast("wrong SMS code"));
        // The same field and dialog are reused, so the wrong code must not have closed the dialog
        // or spent the issued code.
        field.setText(code);
        dialog.findViewById(Res.id("thee_ope_login_id_tv_login")).performClick();
        // signed up: the heartbeat asks the new account for its real name
        Player.awaitDialog("AuthDialog");
        player.stop();
    }
}
