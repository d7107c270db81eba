package com.mivaria.operate.main;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import com.mivaria.operate.Player;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** The host's exit shows the default dialog, then the exit popup of the stand-in's file; its buttons reach the game's exit notifier. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuitGameTest {

    @Test
    public void theExitPopupsButtonsReachTheExitNotifier() throws Exception {
        Player player = new Player();
        // The popup is kept aside so the first exit gets the default dialog. It is put back
        // afterwards.
        JSONObject popup = (JSONObject) player.server.file.remove("exit_popup"); // none at first: the default dialog
        Dialog dialog = exit(player.init());
        assertEquals(Res.getString(Res.string("thee_ope_quit_title")), Player.text(dialog, "thee_ope_quit_dialog_title"));
        // Cancel acts as the back key.
        dialog.cancel(); // back
        player.server.file.put("exit_popup", popup);

        dialog = exit(player);
        assertEquals(popup.getString("title"), Player.text(dialog, "thee_ope_quit_dialog_title"));
        // The banner shows in the page; the image view above it takes no room.
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_ope_quit_dialog_NetIv")).getVisibility());
        assertEquals(popup.getJSONObject("right_button").getString("name"), Player.text(dialog, "thee_id_tv_positive"));
        dialog.findViewById(Res.id("thee_id_tv_positive")).performClick(); // dismiss: the game goes on
        // This is the exact string the game hears, trailing space included. The dialog's positive
        // button only closes it.
        assertEquals("exit failed ", player.awaitHeard("exit"));

        dialog = exit(player);
        assertEquals(popup.getJSONObject("left_button").getString("name"), Player.text(dialog, "thee_id_tv_negative"));
        dialog.findViewById(Res.id("thee_id_tv_negative")).performClick(); // kill_process
        // Gives the kill-process path time to run and notify.
        Player.idleFor(600);
        // The last thing the game hears is "exit".
        assertEquals("exit", player.heard.get(player.heard.size() - 1));
        player.stop();
    }

    /**
     * This opens the exit flow and returns the next dialog that shows.
     */
    static Dialog exit(Player player) throws InterruptedException {
        // The dialog from before is noted, so an earlier one still on screen is not mistaken for
        // the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        player.factory.adtSdk().exit(player.activity);
        Player.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
