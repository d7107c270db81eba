/*
 * Walks a clicker scheme from recording to replay with a logged-in Player. The game-tool page
 * opens the floating record control, and taps on its buttons start and stop recording the touches
 * sent to the activity's window. The scheme is then saved under a name and fetched back from the
 * server for replay. A plain View, set as the activity's content, logs each touch it receives as
 * action@x,y in seen, so the test can compare what the replay delivers with what was recorded.
 * OperateImplNative takes the page's part, and its callbacks collect in calls.
 */
package com.mivaria.operate.impl.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.mivaria.operate.Player;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.OperateImplNative;
import com.mivaria.operate.impl.clicker.record.FloatingControlRecord;
import com.mivaria.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordControlTest {

    /** A tap on one of the control's buttons, at its place on the screen. */
    static void tap(FloatingControlRecord control, View button) {
        // getLocationOnScreen gives the top-left corner, and half the size is added to aim at the
        // centre; for example, a 40 by 40 button at (300, 500) is tapped at (320, 520).
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time and are 20 ms apart, which reads as a tap rather than a
        // long press.
        control.controlLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        control.controlLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aSchemeIsRecordedSavedAndReplayedFromTheServerWithTheControlAtItsRightHandPlace() throws Exception {
        Player player = new Player().init();
        player.passwordLogin("13800003333", "pw-1");
        Player.await(() -> GameTool.getInstance().getProvider().getConf() != null);
        ClickerController clicker = GameTool.getInstance().getClicker();
        // A CopyOnWriteArrayList lets the test copy and compare the list while touches may still
        // be added.
        List<String> seen = new CopyOnWriteArrayList<>(); // the touches the game's view gets
        player.activity.setContentView(new View(player.activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Only the masked action and the integer coordinates are kept; for example, a down
                // at (100, 200) in the view logs as "0@100,200".
                seen.add(event.getActionMasked() + "@" + (int) event.getX() + "," + (int) event.getY());
                // Returning true keeps the view the target for the move and up of each gesture.
                return true;
            }
        });
        List<Object> calls = new ArrayList<>();
        OperateImplNative page = new OperateImplNative(calls::add);

        // the game-tool page opens the recorder; the player taps through its guide
        page.invoke("{\"name\":\"enterRecordEdit\"}");
        Player.idleFor(200);
        // Read after the idle, once the page's enterRecordEdit has been handled.
        FloatingControlRecord control = clicker.recordReceiver.floatingControl;
        control.guideView.performClick();
        control.guideView.performClick();
        // Until a layout pass startLayout has width 0, and tap would aim at its corner.
        Player.await(() -> control.startLayout.getWidth() > 0);
        assertFalse(control.leftAligned);

        // start, play a little (the control retracts meanwhile), finish and save
        tap(control, control.startLayout);
        // timing is static, so the recorder's state can be checked without a reference to the
        // recorder.
        assertTrue(FloatingControlRecord.timing);
        // Touches go in through the window's callback, as real input arrives, rather than to the
        // view directly.
        Window.Callback game = player.activity.getWindow().getCallback();
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 120, 240, 0));
        // A wall-clock pause; the event times themselves advance only 100 ms from the down.
        Thread.sleep(300);
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 140, 280, 0));
        // 3.5 s of looper time pass before the second tap stops recording.
        Player.idleFor(3500);
        tap(control, control.startLayout);
        // The save button only gets a size after recording stops, so the test waits for it.
        Player.await(() -> control.saveLayout.getWidth() > 0);
        tap(control, control.saveLayout);
        Dialog naming = Player.awaitDialog("SaveSchemeDialog");
        ((EditText) naming.findViewById(Res.id("thee_ope_clicker_save_scheme_et"))).setText("farm");
        naming.findViewById(Res.id("thee_ope_impl_id_tv_positive")).performClick();

        // schemeId turns positive once the save is stored, so this waits for the save to complete.
        Player.await(() -> clicker.getEventProvider().getScheme().schemeId > 0);
        Scheme recorded = clicker.getEventProvider().getScheme();
        assertTrue(recorded.schemeId > 0);

        // after the session the ball opens the clicker's settings page at the config's web_url
        player.tapBall();
        Dialog center = Player.awaitDialog("UserCenterDialog");
        ShadowWebView settings = Player.page(center.getWindow().getDecorView());
        // startsWith allows anything to follow the #/set route.
        assertTrue(settings.getLastLoadedUrl(), settings.getLastLoadedUrl().startsWith(player.server.origin() + "/files/tools.html#/set"));
        center.dismiss();

        // the page fetches the saved schemes and runs this one: the game gets the touches again, at their offsets
        page.invoke("{\"name\":\"getClickerConfig\",\"args\":{\"refresh\":true},\"callbacks\":{\"onSuccess\":\"conf\"}}");
        // calls fills once the conf callback arrives, after the schemes were fetched with refresh
        // true.
        Player.await(() -> !calls.isEmpty());
        page.invoke("{\"name\":\"enterRecordExecute\",\"args\":{\"schemeId\":" + recorded.schemeId + "}}");
        // The running scheme is a new object built from the fetched copy, not the one just
        // recorded.
        assertNotSame(recorded, clicker.getEventProvider().getScheme());
        // played keeps the content view's log from recording, taken before seen is cleared for the
        // replay.
        List<String> played = new ArrayList<>(seen);
        seen.clear();
        Player.idleFor(200);
        tap(control, control.startLayout);
        Player.idleFor(150);
        // Shortly after start, the replay has delivered the down and the move, matching the first
        // two recorded entries.
        assertEquals(played.subList(0, 2), seen);
        Player.await(() -> seen.size() >= 3);
        // Later the up arrives too, and the first three replayed entries equal the recording.
        assertEquals(played, seen.subList(0, 3));
        player.stop();
    }
}
