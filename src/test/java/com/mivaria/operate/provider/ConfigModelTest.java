/*
 * Covers three things the config provider relies on. Response.toResult turns a server body into an
 * AlResult of ConfigModel, and some bodies count as failures. TimeMachine.isValid compares the
 * device clock with a server time. A TimeMachine task reads the seconds since it was added, driven
 * by advancing Robolectric's main looper.
 */
package com.mivaria.operate.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class ConfigModelTest {

    @Before
    public void sdkContext() {
        // Each test gets the Robolectric application as the SDK's static context before any model
        // or TimeMachine is made.
        AlContext.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void configBodyIsParsedIntoEveryPart() throws Exception {
        // Every config part is nested under "result", and code 0 lets the parse succeed, as the
        // failure test below shows.
        JSONObject body = new JSONObject("{\"code\":0,\"message\":\"ok\",\"result\":{"
                + "\"game_id\":\"77\",\"game_key\":\"gk\","
                + "\"network\":{\"restore_secs\":120,\"check_api\":\"http://127.0.0.1:1/check\"},"
                + "\"im\":{\"enabled\":true,\"app_key\":\"ak\"},"
                + "\"statistics\":{\"foreground_tick\":7,\"server_time\":1700000000},"
                + "\"maintain\":{\"enabled\":true,\"closable\":false,\"title\":\"down\"},"
                + "\"login\":{\"storage_login_enabled\":true,"
                + "\"vending_login\":{\"enabled\":true,\"sdk_limit\":30,\"sdk_blacklist\":[21,22],\"device_blacklist\":[\"X1\"]}},"
                + "\"anti\":{\"interval\":60,\"sign_required\":true},"
                + "\"health\":{\"buttons\":{\"buttons\":[{\"name\":\"a\"}]}},"
                + "\"pay_config\":{\"url\":\"http://127.0.0.1:1/pay\"}}}");

        // 200 is the HTTP status handed in together with the body.
        AlResult<ConfigModel> result = Response.toResult(200, body, ConfigModel.class);

        assertTrue(result.success());
        ConfigModel model = result.data();
        assertEquals("77", model.gameId);
        assertEquals(120, model.network.restoreMs);
        assertEquals("http://127.0.0.1:1/check", model.network.checkApi);
        assertTrue(model.im.isEnabled());
        assertEquals("ak", model.im.appKey);
        assertEquals(7, model.statistics.foregroundTick);
        // server_time arrives in seconds and is multiplied by 1000: 1700000000 becomes the
        // millisecond Date 1700000000000.
        assertEquals(new Date(1700000000000L), model.statistics.serverTime);
        assertTrue(model.maintain.enabled);
        assertFalse(model.maintain.closable);
        assertTrue(model.login.storageLoginEnabled);
        assertEquals(30, model.login.vendingLogin.sdkLimit);
        // The blacklists are read into collections looked up by member: 22 as an Integer, "X1" as
        // a String.
        assertTrue(model.login.vendingLogin.sdkBlacklist.contains(22));
        assertTrue(model.login.vendingLogin.deviceBlacklist.contains("X1"));
        assertEquals(60, model.anti.interval);
        assertTrue(model.anti.signRequired);
        // health.buttons keeps the inner JSON object as it came, so the array inside is still
        // reached by its name.
        assertEquals(1, model.health.buttons.optJSONArray("buttons").length());
        assertEquals("http://127.0.0.1:1/pay", model.payConfig.url);
        // Parts the server left out still exist, with their defaults.
        assertFalse(model.upgrade.isEnabled());
        assertFalse(model.chatConfig.isEnabled());
        assertEquals("0", model.display.notchSetting);
        assertEquals("", model.lintPrompt.title);
    }

    @Test
    public void nonZeroCodeOrEmptyResultIsAFailure() throws Exception {
        // A non-zero code fails even though result holds data; the next body has code 0 but fails
        // because its result is an empty string, not an object.
        assertFalse(Response.toResult(200, new JSONObject("{\"code\":5,\"message\":\"no\",\"result\":{\"a\":1}}"),
                ConfigModel.class).success());
        assertFalse(Response.toResult(200, new JSONObject("{\"code\":0,\"result\":\"\"}"),
                ConfigModel.class).success());
    }

    @Test
    public void timeIsValidWhileTheDeviceClockFollowsTheServer() {
        // A null server time and the current time both count as valid; a server time one hour
        // behind the device does not.
        assertTrue(new TimeMachine((Date) null).isValid());
        assertTrue(new TimeMachine(new Date()).isValid());
        assertFalse(new TimeMachine(new Date(System.currentTimeMillis() - 3600_000L)).isValid());

        TimeMachine base = new TimeMachine(new Date());
        // Ten minutes pass on the elapsed clock but not on the device clock: it was set back.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        // base was made from the current time, like the valid instance above, yet after the ten
        // minutes idled it reports invalid.
        assertFalse(base.isValid());
    }

    @Test
    public void conditionTaskSeesTheSecondsSinceItWasAdded() {
        // The AtomicLong is a mutable holder the anonymous task can write to; -1 marks that the
        // task never fired.
        final AtomicLong fired = new AtomicLong(-1);
        final TimeMachine machine = new TimeMachine(1L);
        machine.addTask(new TimeMachine.AbsoluteConditionTask(3) {
            @Override
            public void onTick(boolean changed, long wall, long sleepSec, long absInc) {
                // threshold is the 3 given to the constructor; stopping the machine inside onTick
                // records sleepSec once, so no later tick overwrites it.
                if (sleepSec >= threshold) {
                    fired.set(sleepSec);
                    machine.stop();
                }
            }
        });
        machine.start();

        // After two seconds sleepSec has not reached 3, so fired keeps -1; the next five seconds
        // pass the threshold, and because of the stop the value recorded is exactly 3, not 7.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(-1, fired.get());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(3, fired.get());
        // stop() also clears running.
        assertFalse(machine.running);
    }
}
