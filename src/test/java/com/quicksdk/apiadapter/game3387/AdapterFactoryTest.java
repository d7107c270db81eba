package com.quicksdk.apiadapter.game3387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaria.operate.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The host's calls into the adapter reach its init and login notifiers, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdapterFactoryTest {

    @Test
    public void initThenPasswordLoginReachTheGamesNotifiers() throws Exception {
        Player player = new Player().init();
        // The init notifier is the first thing the game hears.
        assertEquals("init success", player.heard.get(0));
        // Asked before any login, the verified-info call answers nothing and the game runs on.
        JSONObject[] info = new JSONObject[1];
        // Function 105 is the verified-info call. Its callback must not fire before login, so
        // info[0] stays null.
        player.factory.adtExtend().callFunctionWithParamsCallBack(player.activity, 105, result -> info[0] = result);
        assertNull(info[0]);

        // passwordLogin answers the login notifier's text, which includes the user id.
        assertEquals("login success 10001_1", player.passwordLogin("13800003333", "pw-1"));
        assertEquals(0, ShadowToast.shownToastCount()); // nothing toasted from init on (its customer-service prefetch)
        // The anti-addiction heartbeat follows the setting to the stand-in, which knew the player's token.
        assertTrue(player.server.calls.contains("heartbeat"));
        // The stand-in's file has this player verified as an adult: the game's verified-info call says so.
        player.factory.adtExtend().callFunctionWithParamsCallBack(player.activity, 105, result -> info[0] = result);
        // A later call must return this player's realName as true.
        assertTrue(info[0].getBoolean("realName"));
        player.stop();
    }
}
