package com.mivaria.operate.im;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mivaria.operate.Player;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.control.IMContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Before login IM starts with no token: the IM stand-in refuses its auth, and the client does not go online. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstantMessageRefusedTest {

    @Test
    public void aRefusedAuthLeavesTheClientOffline() throws Exception {
        Player player = new Player().init();
        player.startIm();
        Player.await(() -> IMContext.getInstance().state != State.OFFLINE);
        Player.idleFor(200);
        assertEquals(State.ERROR, IMContext.getInstance().state);
        player.stop();
    }
}
