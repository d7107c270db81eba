package com.mivaria.operate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.mivaria.operate.support.network.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperateImplNativeTest {

    @Test
    public void answersTheWebPagesJsonRequests() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameToolServer.start(activity);
        JSONObject body = new JSONObject("{\"code\":0,\"result\":{\"engine\":\"web\",\"assist_icon\":\"\","
                + "\"clicker\":{\"switched\":true},\"floater\":{\"switched\":false},"
                + "\"speedup\":{\"switched\":true,\"speedup\":5,\"speed_down\":0.5,\"speedup_rate\":2}}}");
        GameTool.getInstance().getProvider().conf = Response.toResult(200, body, GameToolConf.class).data();
        List<Object> calls = new ArrayList<>();
        OperateImplNative api = new OperateImplNative(calls::add);

        JSONObject rate = new JSONObject(api.invoke("{\"name\":\"getSpeedupRate\"}"));
        assertEquals(2, rate.getDouble("SpeedupRate"), 0);
        assertEquals(5, rate.getDouble("Speedup"), 0);
        assertTrue(rate.getBoolean("isSpeedUp"));
        assertTrue(new JSONObject(api.invoke("{\"name\":\"getGameToolSwitch\"}")).getBoolean("ClickerSwitch"));
        assertEquals("WEB", new JSONObject(api.invoke("{\"name\":\"getGameEngine\"}")).getString("result"));

        // a rate above the limit is held at it, and the page hears back through its callback
        assertEquals("{}", api.invoke("{\"name\":\"setSpeedupRate\",\"args\":{\"SpeedupRate\":9},\"callbacks\":{\"onSuccess\":\"rateSet\"}}"));
        JSONObject call = (JSONObject) calls.get(0);
        assertEquals("rateSet", call.getString("methodName"));
        assertEquals(5, new JSONObject(call.getJSONArray("args").getString(0)).getDouble("SpeedupRate"), 0);

        // no engine speed-up was installed at start-up, so starting is refused
        api.invoke("{\"name\":\"startSpeedup\",\"callbacks\":{\"onSuccess\":\"started\",\"onFail\":\"refused\"}}");
        assertEquals("refused", ((JSONObject) calls.get(1)).getString("methodName"));
        assertFalse(new JSONObject(api.invoke("{\"name\":\"isSpeedupRunning\"}")).getBoolean("isSpeedupRunning"));

        assertEquals("{}", api.invoke("{\"name\":\"noSuchMethod\"}"));
    }
}
