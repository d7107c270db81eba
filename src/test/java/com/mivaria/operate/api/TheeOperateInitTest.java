/*
 * Starts a StandInServer with port 0, writes the properties file that points the SDK at it, and
 * runs TheeOperate.init on a Robolectric activity. The test then checks that init reported success
 * and that the server saw its handshake and config calls. With init done, LoginModel logs in by
 * password twice: the first attempt registers the account and the second, with a wrong password,
 * fails. The polling await helper bridges the asynchronous callbacks.
 */
package com.mivaria.operate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.support.AlResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import backend.StandInServer;

/** TheeOperate.init against the backend stand-in that sdk_ext.properties points at. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TheeOperateInitTest {

    StandInServer server;

    /**
     * Polls every 20 ms for up to 20 s and idles the main looper each time so that callbacks
     * posted to it run; on timeout it returns null, which the callers' asserts then report.
     */
    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ref.get() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return ref.get();
    }

    @After
    public void stop() {
        // Stops the server after the test, whether the test passed or not.
        server.stop();
    }

    @Test
    public void initSucceedsAfterHandshakeAndConfig_thenPasswordsAreChecked() throws Exception {
        server = new StandInServer(0).start();
        // The file goes to the app's external files directory before init runs, so init can read
        // it there.
        server.writeExternalProperties(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> init = new AtomicReference<>();
        // The callback folds success, code and message into one string, so await can wait on a
        // single reference.
        TheeOperate.init(activity, new TheeOptions.Builder(activity).setGameId("3387").build(),
                (success, code, message) -> init.set(success + " " + code + " " + message));

        String result = await(init);
        assertNotNull("no init result", result);
        assertTrue(result, result.startsWith("true"));
        // Only membership is checked, so the three calls may come in any order.
        assertTrue(server.calls.toString(), server.calls.containsAll(java.util.Arrays.asList("conf-tok", "conf-enableUri", "conf")));

        LoginModel model = new LoginModel();
        AtomicReference<AlResult<LoginEntity>> first = new AtomicReference<>(), wrong = new AtomicReference<>();
        model.loginByPassword("player1", "secret", first::set);
        // The first login of an unknown account creates it, which isRegister reports.
        assertTrue(await(first).data().isRegister());
        model.loginByPassword("player1", "not-the-secret", wrong::set);
        assertFalse(await(wrong).success());
        // A wrong password for an existing account comes back as code 100201.
        assertEquals(100201, wrong.get().code);
    }
}
