/*
 * Logs in with tool-conf set to a Unity engine, puts a SurfaceView as the activity's content and
 * starts the float window through the native call bridge. When the game activity is paused and
 * stopped, a floater container with an image on its left handle must exist after the show delay.
 * Forcing the SDK's float window to show or hide must then put the game view back under its
 * original parent.
 */
package com.mivaria.operate.impl.floater;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.SurfaceView;
import android.view.ViewParent;

import com.mivaria.operate.Player;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.OperateImplNative;
import com.mivaria.operate.provider.OperateProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloaterTest {

    @Test
    public void theGameFloatsWithTheAppsIconWhenThePlayerLeavesIt() throws Exception {
        Player player = new Player();
        player.server.file.getJSONObject("tool-conf").put("engine", "unity"); // a Unity game's floater needs no hooks
        player.init().passwordLogin("13800003333", "pw-1");
        // Waits until the provider holds the conf fetched after login before starting the float
        // window.
        Player.await(() -> GameTool.getInstance().getProvider().getConf() != null);
        SurfaceView game = new SurfaceView(player.activity);
        player.activity.setContentView(game);
        // Kept to compare by identity at the end.
        ViewParent window = game.getParent();
        // Overlay drawing is granted in the shadowed settings before the float window starts.
        ShadowSettings.setCanDrawOverlays(true);
        // The JSON's name picks the native call; the result callback is ignored.
        new OperateImplNative(o -> { }).invoke("{\"name\":\"startFloatWindow\"}");

        // the player leaves the game: Android pauses and stops its activity
        player.game.pause().stop();
        // Idles for exactly the floater's show delay after the stop.
        Player.idleFor(Floater.SHOW_DELAY_MS);

        FloaterContainer container = GameTool.getInstance().getFloater().container;
        assertNotNull("no floater", container);
        // A drawable on the left handle is what the test takes as the app's icon being shown.
        assertNotNull(container.coverView.leftHandle.getDrawable());

        // a page of the SDK that opens brings the game back to its window
        OperateProvider.getInstance().getDllHelper().forceShowHideFloatWindow(player.activity);
        Player.idleFor(100);
        // assertSame requires the very same parent object, not just an equal one.
        assertSame(window, game.getParent());
        player.stop();
    }
}
