package com.mivaria.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mivaria.operate.Player;
import com.mivaria.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeTest {

    @Test
    public void aNewerVersionIsOfferedAndInstallNowHandsTheDownloadToTheInstaller() throws Exception {
        Player player = new Player();
        // Edited before start so the upgrade check already finds a versioncode above the app's and
        // offers the package.
        player.server.file.getJSONObject("upgrade").put("version", "1.6.1").put("versioncode", 287);
        player.start();

        Player.awaitDialog("UpgradeDialog").findViewById(Res.id("thee_id_tv_positive")).performClick();
        // The download runs in the background, so the test polls until some activity start is
        // recorded.
        Player.await(() -> shadowOf(player.app).peekNextStartedActivity() != null);

        Intent installer = shadowOf(player.app).getNextStartedActivity();
        assertNotNull("no installer started", installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(player.server.calls.contains("files/upgrade.apk"));
        player.stop();
    }
}
