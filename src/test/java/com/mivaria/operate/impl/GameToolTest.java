package com.mivaria.operate.impl;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaria.operate.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameToolTest {

    @Test
    public void theStandInsToolConfOffersTheClickerAfterLogin() throws Exception {
        Player player = new Player().init();
        player.passwordLogin("13800003333", "pw-1");
        Player.await(() -> GameTool.getInstance().getProvider().getConf() != null);

        // what the game-tool page asks
        JSONObject switches = new JSONObject(new OperateImplNative(o -> { }).invoke("{\"name\":\"getGameToolSwitch\"}"));
        assertTrue(switches.toString(), switches.getBoolean("ClickerSwitch"));
        player.stop();
    }
}
