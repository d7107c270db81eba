/*
 * Logs in a player whose red-dot poll answers with an empty notice, brings IM online, has the IM
 * server push a mention, and lets two more polls pass before tapping the ball. The dialog that
 * opens must load the chat page rather than the user center or the notice.
 */
package com.mivaria.operate.extension.fab;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mivaria.operate.Player;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.control.IMContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** A chat mention that comes while the notice has no text keeps the ball on the chat through the later polls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RedDotTest {

    @Test
    public void aMentionOpensTheChatAfterLaterPolls() throws Exception {
        Player player = new Player();
        // The reddot entry is edited before init, so every poll the player makes is answered from
        // these values: type notice with empty text, polled with interval_time 2.
        player.server.file.getJSONObject("reddot").put("text", "").put("type", "notice").put("interval_time", 2);
        player.init().passwordLogin("13800003333", "pw-1");
        // IM starts only after the first poll is in, so the mention arrives while the empty notice
        // is already the current answer.
        Player.await(() -> player.server.calls.contains("notice-reddot"));
        player.startIm();
        Player.await(() -> IMContext.getInstance().state == State.ONLINE);

        // A private message is pushed only to a connection whose uid equals the to value, so the
        // player must be online as 10001; exts flags it as a mention with that uid as target.
        player.im.post(PBThee.Message.Type.PRIVATE, "gm", "10001",
                "{\"text\":\"hello\",\"exts\":{\"event_type\":11,\"is_mention\":true,\"target_uids\":[\"10001\"]}}", false);
        Player.await(() -> RedDotProvider.getInstance().mentioned);
        // Polls are counted from the moment the mention is seen, and two more must be taken, so
        // the check covers polls that come after the mention and not just one already in flight.
        int polls = Collections.frequency(player.server.calls, "notice-reddot");
        Player.await(() -> Collections.frequency(player.server.calls, "notice-reddot") >= polls + 2);
        // Gives the main looper time to apply the last poll's answer before the ball is tapped.
        Player.idleFor(100);

        player.tapBall();
        assertEquals(player.server.origin() + "/files/chat.html",
                Player.page(Player.awaitDialog("UserCenterDialog").getWindow().getDecorView()).getLastLoadedUrl());
        player.stop();
    }
}
