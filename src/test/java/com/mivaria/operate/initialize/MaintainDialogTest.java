/*
 * Starts a Player whose server config turns maintenance on and waits for the maintenance dialog.
 * It checks the dialog's title, its text and that both stand out from the background, then closes
 * the dialog and expects init to report success.
 */
package com.mivaria.operate.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.Player;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With maintenance on in the config, init first shows its notice: title and text, readable on the background. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaintainDialogTest {

    @Test
    public void theMaintenanceNoticeShowsItsTitleAndText() throws Exception {
        Player player = new Player();
        // The maintain entry is written into the server file's config before start(), so the
        // config that init reads already asks for the notice.
        player.server.file.getJSONObject("config").put("maintain", new JSONObject().put("enabled", true)
                .put("title", "Server maintenance").put("content", "The servers are back at 06:00."));
        player.start();
        Dialog dialog = Player.awaitDialog("MaintainDialog");

        TextView title = dialog.findViewById(Res.id("thee_id_tv_dialog_title"));
        AlignTextView content = dialog.findViewById(Res.id("thee_ope_id_tv_maintain_dialog_content"));
        assertEquals("Server maintenance", title.getText().toString());
        // AlignTextView is read through its text field, not through getText().
        assertEquals("The servers are back at 06:00.", content.text);
        // The cast assumes the content's parent has a plain colour background; any other drawable
        // makes the test throw ClassCastException before the contrast checks run.
        int background = ((ColorDrawable) ((View) content.getParent()).getBackground()).getColor();
        assertNotEquals(background, title.getCurrentTextColor());
        assertNotEquals(background, content.textColor);

        // Init waits on the notice: the game hears "init success" only after the close button is
        // clicked.
        dialog.findViewById(Res.id("thee_ope_id_iv_maintain_close")).performClick();
        assertEquals("init success", player.awaitHeard("init"));
        player.stop();
    }
}
