/*
 * Tests how an external properties file redirects the SDK's server. writeProperties puts the file
 * in the app's external files directory, ServerApiEnv.loadExternalProperties reads it, and
 * ApiProvider.init then builds the URLs, so in each test the load comes before init. One test
 * expects URLs, environment header, public key and fixed hosts to follow the file; the other
 * expects the built-in values. setUp clears the default shared preferences so nothing one test
 * stored carries into the next.
 */
package com.mivaria.operate.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.mivaria.operate.anti.AntiModel;
import com.mivaria.operate.dll.CocosJs.CocosEnginePreHook;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ServerApiEnvTest {

    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AlContext.appContext = context;
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    void writeProperties(String text) throws IOException {
        // The file name comes from CocosEnginePreHook, so the test writes where the loader reads;
        // FileWriter replaces any earlier contents.
        File file = new File(context.getExternalFilesDir(null), CocosEnginePreHook.EXT_PROPERTIES_FILE);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void externalPropertiesPointTheUrlsAtAnotherServer() throws IOException {
        writeProperties("sdk_api_domain=http://127.0.0.1:8123/\nsdk_api_version=2.0\nsdk_api_env=2\n"
                + "sdk_api_public_key=TESTKEY\n");

        assertTrue(ServerApiEnv.loadExternalProperties(context));
        ApiProvider.init();

        // The trailing slash of sdk_api_domain is dropped, and paths are appended with their own
        // leading slash: domain + "/stk/sdk/v" + "2.0" + "/".
        assertEquals("http://127.0.0.1:8123", ApiProvider.baseUrl);
        assertEquals("http://127.0.0.1:8123/stk/sdk/v2.0/", ApiProvider.BASE_URL);
        assertEquals("http://127.0.0.1:8123/stk/pc/v2.0/", ApiProvider.API_PREFIX);
        // buildApi(module, name) is laid out as domain + "/player/" + module + "/sdk/v" + version
        // + "/" + name.
        assertEquals("http://127.0.0.1:8123/player/passport/sdk/v2.0/client-login",
                ApiProvider.buildApi("passport", "client-login"));
        assertEquals(ApiProvider.buildApi("passport", "client-code"), ApiProvider.getApi("passport", "client-code"));
        assertEquals("test", ApiProvider.environment());
        // The header carries sdk_api_env as written, "2", while environment() maps that same value
        // to "test".
        assertEquals("2", ServerApiEnv.getHeaders(context).get(ServerApiEnv.HEADER_ENV));
        // The handshake trusts the key the file names instead of the built-in one.
        assertEquals("TESTKEY", ServerApiEnv.publicKey("BUILT-IN"));
        // The code's own fixed hosts follow the setting, their paths kept.
        assertEquals("http://127.0.0.1:8123/heartbeat", ApiProvider.onSettingDomain(AntiModel.HEARTBEAT_URL));
    }

    @Test
    public void withoutTheFileTheBuiltInServerStands() {
        // Deleting first means no file left from an earlier write is picked up; delete() on a
        // missing file only returns false.
        new File(context.getExternalFilesDir(null), CocosEnginePreHook.EXT_PROPERTIES_FILE).delete();

        assertFalse(ServerApiEnv.loadExternalProperties(context));
        ApiProvider.init();

        assertEquals(ApiProvider.DEFAULT_DOMAIN + "/stk/sdk/v1.0/", ApiProvider.BASE_URL);
        assertEquals(ApiProvider.DEFAULT_DOMAIN + "/player/info/sdk/v1.0/user-detail",
                ApiProvider.buildApi("info", "user-detail"));
        assertEquals("online", ApiProvider.environment());
        assertTrue(ServerApiEnv.getHeaders(context).isEmpty());
        assertEquals("BUILT-IN", ServerApiEnv.publicKey("BUILT-IN"));
        assertEquals(AntiModel.HEARTBEAT_URL, ApiProvider.onSettingDomain(AntiModel.HEARTBEAT_URL));
    }
}
