package com.mivaria.operate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.StandInServer;

/** TheeOperate.init against the backend stand-in that sdk_ext.properties points at. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TheeOperateInitTest {

    StandInServer server;

    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ref.get() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return ref.get();
    }

    /** As LoginModel.loginByPassword, with the URL built now: LoginModel keeps the one of the first test that loaded it. */
    static AlResult<LoginEntity> passwordLogin(String username, String password) throws InterruptedException {
        Map<String, String> body = new HashMap<>();
        body.put("game_key", "3387");
        body.put("username", username);
        body.put("password", password);
        AtomicReference<AlResult<LoginEntity>> result = new AtomicReference<>();
        Request.post().api(ApiProvider.buildApi("passport", "password-login")).body(body).execute(LoginEntity.class, result::set);
        return await(result);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void initSucceedsAfterHandshakeAndConfig_thenPasswordsAreChecked() throws Exception {
        server = new StandInServer(0).start();
        server.writeExternalProperties(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> init = new AtomicReference<>();
        TheeOperate.init(activity, new TheeOptions.Builder(activity).setGameId("3387").build(),
                (success, code, message) -> init.set(success + " " + code + " " + message));

        String result = await(init);
        assertNotNull("no init result", result);
        assertTrue(result, result.startsWith("true"));
        assertTrue(server.calls.toString(), server.calls.containsAll(java.util.Arrays.asList("conf-tok", "conf-enableUri", "conf")));

        assertTrue(passwordLogin("player1", "secret").data().isRegister());
        assertTrue(passwordLogin("player1", "secret").success());
        AlResult<LoginEntity> wrong = passwordLogin("player1", "not-the-secret");
        assertFalse(wrong.success());
        assertEquals(100201, wrong.code);
    }
}
