/*
 * Exercises AntiModel's handling of heartbeat replies. Before each test a config with a sign
 * secret and signs required is put on the shared OperateProvider, and after each test it is
 * removed, so verifySign can check a reply's sign against an MD5 of its body plus the secret. A
 * listener that stores into an AtomicReference shows whether a reply was passed on, and the token
 * field shows whether it was taken. A last test checks that ManualCheckEntity parses link and
 * aut_link into separate objects.
 */
package com.mivaria.operate.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AntiModelTest {

    @Before
    public void setUp() throws Exception {
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
        ConfigModel config = new ConfigModel();
        config.parse(new JSONObject("{\"anti\":{\"sign_secret\":\"k3y\",\"sign_required\":true}}"));
        // The config lives in the process-wide provider, so tearDown sets it back to null and
        // other tests do not inherit this secret.
        OperateProvider.getInstance().configProvider.model = config;
    }

    @After
    public void tearDown() {
        OperateProvider.getInstance().configProvider.model = null;
    }

    /**
     * Builds a fresh object on each call, so the same token always gives the same toString text,
     * which is what the tests sign.
     */
    static JSONObject reply(String token) throws Exception {
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("result", new JSONObject().put("token", token).put("interval", 60));
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x pads with leading zeros, so a digest whose first byte is zero still gives 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void heartbeatIsTrustedOnlyWithTheSignOfItsOwnBody() throws Exception {
        AntiModel model = new AntiModel(new AntiPresenter());
        AtomicReference<AlResult<AntiEntity>> heard = new AtomicReference<>();
        model.listener = heard::set;

        // The sign covers the body as it was before sign was added, followed by the secret k3y.
        JSONObject signed = reply("t1").put("sign", md5(reply("t1") + "k3y"));
        model.verifySign(signed, false, 1);
        assertEquals(200, heard.get().code());
        assertEquals("t1", model.token);

        // Clearing the reference means a null afterwards proves the listener was not called.
        heard.set(null);
        model.listener = heard::set;
        // The sign of another body does not cover this one.
        model.verifySign(reply("t2").put("sign", md5(reply("t1") + "k3y")), false, 1);
        assertNull(heard.get());
        // With signs required, an unsigned reply is refused too.
        model.handleUnsigned(reply("t3"), false, 1);
        assertNull(heard.get());
        // Neither refused reply replaced the token taken from the signed one.
        assertEquals("t1", model.token);
    }

    @Test
    public void aFailedHeartbeatReachesTheListenerAsFailed() {
        AntiModel model = new AntiModel(new AntiPresenter());
        AtomicReference<AlResult<AntiEntity>> heard = new AtomicReference<>();
        model.listener = heard::set;
        // Called directly with code 3 and success false; the listener must receive a result whose
        // success() is false.
        model.notifyListener(3, false, "network error", new AntiEntity());
        assertFalse(heard.get().success());
    }

    @Test
    public void manualCheckKeepsEachLinkUnderItsOwnKey() throws Exception {
        ManualCheckEntity entity = new ManualCheckEntity();
        // The JSON key is aut_link, and getAuthLink still returns that link's object.
        entity.parse(new JSONObject("{\"link\":{\"name\":\"Help\"},\"aut_link\":{\"name\":\"Check again\"}}"));
        assertEquals("Help", entity.getLink().getName());
        assertEquals("Check again", entity.getAuthLink().getName());
    }
}
