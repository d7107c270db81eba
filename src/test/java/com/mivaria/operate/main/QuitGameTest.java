package com.mivaria.operate.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;

import com.mivaria.operate.Player;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.support.AlChecker;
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
        JSONObject popup = (JSONObject) player.server.file.remove("exit_popup"); // none at first: the default dialog
        Dialog dialog = exit(player.init());
        assertEquals(Res.getString(Res.string("thee_ope_quit_title")), Player.text(dialog, "thee_ope_quit_dialog_title"));
        // With the companion app installed, "more games" goes to it and to no other app that takes its route.
        ComponentName vending = new ComponentName(AlChecker.VENDING_PACKAGE, AlChecker.VENDING_PACKAGE + ".Route");
        shadowOf(player.app.getPackageManager()).addActivityIfNotPresent(vending);
        shadowOf(player.app.getPackageManager()).addIntentFilterForActivity(vending, new IntentFilter(VendingAppAction.ROUTE_ACTION));
        dialog.findViewById(Res.id("thee_id_tv_positive")).performClick();
        Player.await(() -> shadowOf(player.activity).peekNextStartedActivity() != null);
        assertEquals(AlChecker.VENDING_PACKAGE, shadowOf(player.activity).getNextStartedActivity().getPackage());
        player.heard.clear(); // the game went on: "exit failed ", as after the popup's dismiss below
        dialog = exit(player);
        dialog.cancel(); // back
        player.server.file.put("exit_popup", popup);

        dialog = exit(player);
        assertEquals(popup.getString("title"), Player.text(dialog, "thee_ope_quit_dialog_title"));
        // The banner shows in the page; the image view above it takes no room.
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_ope_quit_dialog_NetIv")).getVisibility());
        assertEquals(popup.getJSONObject("right_button").getString("name"), Player.text(dialog, "thee_id_tv_positive"));
        dialog.findViewById(Res.id("thee_id_tv_positive")).performClick(); // dismiss: the game goes on
        assertEquals("exit failed ", player.awaitHeard("exit"));

        dialog = exit(player);
        assertEquals(popup.getJSONObject("left_button").getString("name"), Player.text(dialog, "thee_id_tv_negative"));
        dialog.findViewById(Res.id("thee_id_tv_negative")).performClick(); // kill_process
        Player.idleFor(600);
        assertEquals("exit", player.heard.get(player.heard.size() - 1));
        player.stop();
    }

    static Dialog exit(Player player) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        player.factory.adtSdk().exit(player.activity);
        Player.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
