package com.mivaria.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import com.mivaria.operate.Player;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.im.port.control.IMContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

/** After login the floating ball shows; a tap opens the user center, and while the red dot shows, its notice, until it is read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FabTest {

    @Test
    public void ballOpensTheUserCenterAndTheRedDotNotice() throws Exception {
        Player player = new Player();
        player.server.file.getJSONObject("reddot").put("interval_time", 2); // the dot comes with the second poll
        player.init().passwordLogin("13800003333", "pw-1");

        int listeners = IMContext.getInstance().messageReceivers.size();
        player.tapBall();
        ShadowWebView center = Player.page(Player.awaitDialog("UserCenterDialog").getWindow().getDecorView());
        assertEquals(player.server.origin() + "/files/user-center.html", center.getLastLoadedUrl());
        ((UserCenterJsInterface) center.getJavascriptInterface("fabNativeApi")).hideWindow(); // its Close button
        // closed, the page no longer takes the chat's messages
        Player.idleFor(100);
        assertEquals(listeners, IMContext.getInstance().messageReceivers.size());

        Player.await(() -> Collections.frequency(player.server.calls, "notice-reddot") >= 3);
        player.tapBall();
        Dialog notice = Player.awaitDialog("UserCenterDialog");
        assertEquals(player.server.origin() + "/files/notice.html", Player.page(notice.getWindow().getDecorView()).getLastLoadedUrl());
        Player.await(() -> player.server.calls.contains("notice-read"));
        assertTrue(player.server.calls.contains("notice-read"));
        ((UserCenterJsInterface) Player.page(notice.getWindow().getDecorView()).getJavascriptInterface("fabNativeApi")).hideWindow();

        // read, the notice's dot is gone from the next polls, and the ball opens the user center again
        int polls = Collections.frequency(player.server.calls, "notice-reddot");
        Player.await(() -> Collections.frequency(player.server.calls, "notice-reddot") >= polls + 2);
        player.tapBall();
        assertEquals(player.server.origin() + "/files/user-center.html", Player.page(Player.awaitDialog("UserCenterDialog").getWindow().getDecorView()).getLastLoadedUrl());
        player.stop();
    }
}
