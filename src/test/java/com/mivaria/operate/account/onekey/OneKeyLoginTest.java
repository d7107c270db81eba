/*
 * Exercises LoginNonPassword against the loopback backend, which answers client-config with the
 * test's config and every other call as the one-key service. For those calls it returns a token
 * built from the posted accessToken. The first test follows init, the pre-login status,
 * checkSupport and quickLogin, checks the signed form sent to the configured phone-login URL, and
 * shows that a second quickLogin works from a fresh pre-login. The second sets a SIM operator and
 * checks which service the config selects, that a config without the secret stops startup, and
 * that a refused config passes on its code and message. tearDown resets LoginNonPassword between
 * tests.
 */
package com.mivaria.operate.account.onekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.api.User;
import com.mivaria.operate.account.onekey.main.Api;
import com.mivaria.operate.support.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {

    TestBackend server;
    /**
     * Volatile and read on the server thread; each test sets it before init, which is what
     * requests client-config.
     */
    volatile String config;

    @After
    public void tearDown() {
        LoginNonPassword.reset();
        if (server != null) server.stop();
    }

    void startServer() throws Exception {
        // The "xt-" prefix on the posted accessToken lets the test tie the returned user token to
        // the token that was sent.
        server = TestBackend.start((name, form) -> {
            if (name.equals("client-config")) return config;
            // The one-key service vouches for the number of the carrier's token.
            return "{\"code\":0,\"result\":{\"phone\":\"13800002222\",\"token\":\"xt-" + form.get("accessToken") + "\",\"cached\":1}}";
        });
    }

    /**
     * heard[0] receives the code and heard[1] the message; the wait ends when the callback fires
     * or the 15-second limit passes.
     */
    Object[] init() throws Exception {
        Object[] heard = new Object[2];
        LoginNonPassword.init(new Options().setEnabled(false).setContext(RuntimeEnvironment.getApplication()),
                new Client().setChannel("ch7").setClientId("c-42"), (code, message) -> {
                    heard[0] = code;
                    heard[1] = message;
                });
        TestBackend.await(() -> heard[0] != null);
        return heard;
    }

    @Test
    public void preLoginThenCarrierTokenTurnsIntoThePhoneLogin() throws Exception {
        startServer();
        // The api URL points at this backend with a path ending in phone-login, so the call is
        // recorded under that name.
        config = "{\"code\":0,\"result\":{\"cm\":{\"id\":\"300011\",\"key\":\"k1\",\"api\":\"" + "http://127.0.0.1:"
                + server.server.getAddress().getPort() + "/onekey/phone-login\"}}}";
        // Before init, support is refused and the status reports 80103.
        assertFalse(LoginNonPassword.canSupport());
        assertEquals(80103L, LoginNonPassword.getPreLoginStatus().getCode());

        assertEquals(0L, init()[0]);
        // The clientId given to Client reaches the config request.
        assertEquals("c-42", server.body("client-config").get("clientId"));
        assertTrue(LoginNonPassword.canSupport());
        PreLoginStatus status = LoginNonPassword.getPreLoginStatus();
        assertEquals(0L, status.getCode());
        // No SIM here: the China Mobile service serves it, as it does every carrier but China Telecom.
        assertEquals(PreLoginStatus.OPERATOR_UNKNOWN, status.getOperatorType());
        // -1 marks that the callback has not fired yet.
        long[] support = {-1};
        LoginNonPassword.checkSupport((code, message) -> support[0] = code);
        TestBackend.await(() -> support[0] != -1);
        assertEquals(0L, support[0]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<User> user = new AtomicReference<>();
        long[] code = {-1};
        LoginNonPassword.quickLogin(activity, (c, message, u) -> {
            code[0] = c;
            user.set(u);
        }, new LoginUiModel().setPrivacyChecked(true));
        TestBackend.await(() -> code[0] != -1);

        assertEquals(0L, code[0]);
        Map<String, String> sent = server.body("phone-login");
        String token = sent.get("accessToken");
        assertEquals("xt-" + token, user.get().getToken());
        assertEquals("13800002222", user.get().getPhoneNumber());
        assertTrue(user.get().isCachedPhone());
        assertEquals("c-42", sent.get("clientId"));
        assertEquals("ch7", sent.get("channel"));
        // Recomputes the signature from the sent token, service, channel and clientId plus the
        // app's cert digest and package name, so any change in field order or content fails here.
        assertEquals(Api.sign(token, App.certMd5(), "ch7", "c-42", App.packageName(), sent.get("service")), sent.get("sign"));

        // The pre-login was used up by the login; the next one is made afresh.
        code[0] = -1;
        LoginNonPassword.quickLogin(activity, (c, message, u) -> code[0] = c, new LoginUiModel());
        TestBackend.await(() -> code[0] != -1);
        assertEquals(0L, code[0]);
        // Two phone-login requests: one for each quickLogin.
        assertEquals(2, server.names.stream().filter("phone-login"::equals).count());
    }

    @Test
    public void telecomSimUsesTheTelecomServiceOnlyWithItsFullConfig() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Set before startServer and init so the pre-login reads it; the asserts below show this
        // operator code maps to OPERATOR_CT.
        Shadows.shadowOf(tm).setSimOperator("46003");
        startServer();
        config = "{\"code\":0,\"result\":{\"ct\":{\"key\":\"ctk\",\"secret\":\"cts\",\"api\":\"http://127.0.0.1/none\"}}}";

        assertEquals(0L, init()[0]);
        PreLoginStatus status = LoginNonPassword.getPreLoginStatus();
        assertEquals(0L, status.getCode());
        assertEquals(PreLoginStatus.OPERATOR_CT, status.getOperatorType());
        assertEquals(PreLoginStatus.SERVICE_CT, status.getServiceType());

        // Without the secret the service is not started at all.
        LoginNonPassword.reset();
        config = "{\"code\":0,\"result\":{\"ct\":{\"key\":\"ctk\",\"api\":\"http://127.0.0.1/none\"}}}";
        // A ct block without "secret" makes init report 180.
        assertEquals(180L, init()[0]);
        assertFalse(LoginNonPassword.canSupport());
        long[] support = {-1};
        LoginNonPassword.checkSupport((code, message) -> support[0] = code);
        // Asserted with no wait: after a failed init, checkSupport answers within the call.
        assertEquals(80103L, support[0]);

        // A refused config request answers with the service's code.
        LoginNonPassword.reset();
        config = "{\"code\":403,\"message\":\"unknown client\"}";
        Object[] heard = init();
        // The config's own code 403 and message are passed through unchanged.
        assertEquals(403L, heard[0]);
        assertEquals("unknown client", heard[1]);
    }
}
