package com.mivaria.operate.impl.clicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.GameToolConf;
import com.mivaria.operate.impl.GameToolServer;
import com.mivaria.operate.impl.clicker.record.FloatingControlRecord;
import com.mivaria.operate.impl.clicker.record.RecordReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordReplayTest {

    final List<String> seen = new ArrayList<>();
    RecordReceiver receiver;

    static MotionEvent touch(int action, float x, float y, int metaState) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, metaState);
    }

    @After
    public void tearDown() {
        FloatingControlRecord.recording = false;
        FloatingControlRecord.timing = false;
        GameTool.getInstance().getClicker().sessionActive = false;
        if (receiver != null) receiver.detachRecorder();
    }

    @Test
    public void recordedTouchesAreReplayedInOrderAtTheirOffsets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View pad = new View(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                seen.add(event.getActionMasked() + "@" + (int) event.getX() + "," + (int) event.getY());
                return true;
            }
        };
        activity.setContentView(pad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        GameToolServer.start(activity);
        GameToolConf conf = new GameToolConf();
        conf.parse(new JSONObject("{\"clicker\":{},\"speedup\":{},\"floater\":{}}"));
        GameTool.getInstance().getProvider().conf = conf;
        ClickerController clicker = GameTool.getInstance().getClicker();
        Scheme scheme = new Scheme();
        scheme.initFromConfig(EventClickerProvider.MODE_RECORD);
        clicker.getEventProvider().setScheme(scheme);

        // record: the game window's touches reach the recorder only while the recording is timing
        receiver = clicker.recordReceiver;
        receiver.attachRecorder(activity);
        Window.Callback window = activity.getWindow().getCallback();
        FloatingControlRecord.recording = true;
        FloatingControlRecord.timing = true;
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200, 0));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 240, 0));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 121, 241, SimulateEvent.metaState)); // the clicker's own
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 280, 0));
        FloatingControlRecord.timing = false;
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 300, 0));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 300, 0));
        assertEquals(3, scheme.spots.size());
        // the recording took no time here; spread the samples as a player would have made them
        scheme.spots.get(0).sampleTime = 1000;
        scheme.spots.get(1).sampleTime = 1100;
        scheme.spots.get(2).sampleTime = 1250;
        seen.clear();

        // replay one round; the pad sees window coordinates less its own offset in the window
        int[] at = new int[2];
        pad.getLocationInWindow(at);
        String down = "0@" + (100 - at[0]) + "," + (200 - at[1]);
        String move = "2@" + (120 - at[0]) + "," + (240 - at[1]);
        String up = "1@" + (140 - at[0]) + "," + (280 - at[1]);
        clicker.sessionActive = true;
        clicker.simulateEvent.repeatEnabled = true;
        clicker.simulateEvent.repeatRemaining = 1;
        clicker.simulateEvent.postTouchEvents();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{down}, seen.toArray());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertArrayEquals(new String[]{down, move}, seen.toArray());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1150));
        assertArrayEquals(new String[]{down, move, up}, seen.toArray());
        assertEquals(0, clicker.simulateEvent.repeatRemaining);
    }
}
