package com.mivaria.operate.impl.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.GameToolConf;
import com.mivaria.operate.impl.GameToolServer;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SchemeManageTest {

    GameToolServer server;
    ClickerController clicker;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = GameToolServer.start(activity);
        GameToolConf conf = new GameToolConf();
        conf.parse(new JSONObject("{\"clicker\":{\"switched\":true,\"spot_kept\":0,"
                + "\"spot_ext\":{\"spot_radius\":12.5,\"spot_out_radius\":20,\"text_size\":14,\"large_text_size\":10}},"
                + "\"speedup\":{},\"floater\":{}}"));
        GameTool.getInstance().getProvider().conf = conf;
        clicker = GameTool.getInstance().getClicker();
    }

    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return ref.get();
    }

    @Test
    public void savedSchemeComesBackFromTheServerWithItsSpotsAndSettings() throws Exception {
        Scheme scheme = new Scheme();
        scheme.initFromConfig(EventClickerProvider.MODE_CLICK);
        scheme.displayName = "farm";
        TouchEvent spot = new TouchEvent(0.25f, 0.5f, MotionEvent.ACTION_CANCEL, 7);
        spot.clickRepeat = 3;
        scheme.spots.add(spot);
        scheme.spots.add(new TouchEvent(0.75f, 0.1f, MotionEvent.ACTION_CANCEL, 8));
        scheme.timeStrategy = 3;
        scheme.delaySeconds = 30;
        scheme.repeatEnabled = true;
        scheme.repeatCount = 4;
        clicker.getEventProvider().setScheme(scheme);
        clicker.setModified(true);

        AtomicReference<AlResult<Scheme>> saved = new AtomicReference<>();
        SchemeManage.save(null, null, saved::set, true, true);
        assertTrue(await(saved).message(), saved.get().success());
        int id = scheme.schemeId;
        assertTrue(id > 0);
        assertTrue(SaveSchemeProvider.schemeSaved);
        assertFalse(clicker.isModified());

        // saving as a new scheme gets another id and leaves the first one in place
        AtomicReference<AlResult<Scheme>> copy = new AtomicReference<>();
        SchemeManage.save(null, null, copy::set, true, false);
        assertTrue(await(copy).success());
        assertTrue(scheme.schemeId != id);

        // forget everything local, then fetch the clicker config again and load the first scheme by id
        GameTool.getInstance().getProvider().getConf().clickerConfig = new ClickerConfig();
        clicker.getEventProvider().clearScheme();
        AtomicReference<Object> refreshed = new AtomicReference<>();
        clicker.loadConf(new JSONObject("{\"refresh\":true}"), new JSONObject("{\"onSuccess\":\"done\"}"), refreshed::set);
        assertEquals("done", ((JSONObject) await(refreshed)).getString("methodName"));
        assertEquals(2, GameTool.getInstance().getProvider().getConf().clickerConfig.schemes.size());

        clicker.getEventProvider().loadScheme(id);
        Scheme loaded = clicker.getEventProvider().getScheme();
        assertNotNull(loaded);
        assertEquals(id, loaded.schemeId);
        assertEquals("farm", loaded.displayName);
        assertEquals(EventClickerProvider.MODE_CLICK, loaded.type);
        assertEquals(2, loaded.spots.size());
        assertEquals(0.25f, loaded.spots.get(0).touchX, 0);
        assertEquals(0.5f, loaded.spots.get(0).touchY, 0);
        assertEquals(3, loaded.spots.get(0).clickRepeat);
        assertEquals(8, loaded.spots.get(1).seqId);
        assertEquals(3, loaded.timeStrategy);
        assertEquals(30, loaded.delaySeconds);
        assertTrue(loaded.repeatEnabled);
        assertEquals(4, loaded.repeatCount);
        assertFalse(loaded.spotKeptEnabled);
        assertEquals(12.5, loaded.spotRadius, 0);
        assertEquals(20, loaded.spotOutRadius);
    }
}
