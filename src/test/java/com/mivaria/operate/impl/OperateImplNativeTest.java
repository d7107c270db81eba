/*
 * Configures the server's tool-conf with a web engine and speed-up values, logs in, waits until
 * GameTool has its config, and then sends JSON requests through OperateImplNative.invoke. Direct
 * answers come back as JSON strings, and callbacks named in a request are added in order to the
 * list passed to the constructor. The test covers reading the rate, the switch and the engine,
 * capping a rate that is set too high, and a refused start.
 */
package com.mivaria.operate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaria.operate.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** After login, the game-tool page's requests are answered from the stand-in's tool-conf. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperateImplNativeTest {

    @Test
    public void answersTheWebPagesJsonRequests() throws Exception {
        Player player = new Player();
        JSONObject tools = player.server.file.getJSONObject("tool-conf").put("engine", "web");
        // speedup 5 acts as the upper bound and speedup_rate 2 as the current rate; getSpeedupRate
        // reads them back as Speedup and SpeedupRate.
        tools.getJSONObject("speedup").put("speedup", 5).put("speed_down", 0.5).put("speedup_rate", 2);
        player.init().passwordLogin("13800003333", "pw-1");
        // Waits for the config, since every answer below is taken from it.
        Player.await(() -> GameTool.getInstance().getProvider().getConf() != null);
        List<Object> calls = new ArrayList<>();
        OperateImplNative api = new OperateImplNative(calls::add);

        JSONObject rate = new JSONObject(api.invoke("{\"name\":\"getSpeedupRate\"}"));
        assertEquals(2, rate.getDouble("SpeedupRate"), 0);
        assertEquals(5, rate.getDouble("Speedup"), 0);
        assertTrue(rate.getBoolean("isSpeedUp"));
        assertTrue(new JSONObject(api.invoke("{\"name\":\"getGameToolSwitch\"}")).getBoolean("ClickerSwitch"));
        // The engine "web" from the file comes back as "WEB".
        assertEquals("WEB", new JSONObject(api.invoke("{\"name\":\"getGameEngine\"}")).getString("result"));

        // a rate above the limit is held at it, and the page hears back through its callback
        assertEquals("{}", api.invoke("{\"name\":\"setSpeedupRate\",\"args\":{\"SpeedupRate\":9},\"callbacks\":{\"onSuccess\":\"rateSet\"}}"));
        // Each callback is a JSONObject with methodName and args, and args[0] is itself a JSON
        // string.
        JSONObject call = (JSONObject) calls.get(0);
        assertEquals("rateSet", call.getString("methodName"));
        // 9 was asked for and 5 was set: the rate is held at speedup's value.
        assertEquals(5, new JSONObject(call.getJSONArray("args").getString(0)).getDouble("SpeedupRate"), 0);

        // no engine speed-up was installed at start-up, so starting is refused
        api.invoke("{\"name\":\"startSpeedup\",\"callbacks\":{\"onSuccess\":\"started\",\"onFail\":\"refused\"}}");
        // The second callback is onFail's name, refused.
        assertEquals("refused", ((JSONObject) calls.get(1)).getString("methodName"));
        assertFalse(new JSONObject(api.invoke("{\"name\":\"isSpeedupRunning\"}")).getBoolean("isSpeedupRunning"));
        player.stop();
    }
}
