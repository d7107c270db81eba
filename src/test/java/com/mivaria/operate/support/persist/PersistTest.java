/*
 * Checks the two persistence helpers under Robolectric. PublicSetting stores keys in the app's
 * default shared preferences and reads them back typed by the default it is given. SdkSerialize
 * keeps a Serializable object across calls and hands back a new instance when nothing was stored.
 */
package com.mivaria.operate.support.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.mivaria.operate.support.AlContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersistTest {

    /**
     * A minimal Serializable payload whose single field shows whether a stored value came back.
     */
    public static class Session implements Serializable {
        public String token;
    }

    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AlContext.appContext = context;
        // Both AlContext fields point at the test application before any helper runs.
        AlContext.options = new AlContext.Options(context);
    }

    @Test
    public void publicSettingLivesInDefaultPreferences() {
        // The engine pre-hooks read these keys straight from the default preferences.
        PublicSetting.set(context, "sdk_api_domain", "http://127.0.0.1:1");
        PublicSetting.set(context, "im_api_env", 2);
        assertEquals("http://127.0.0.1:1", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sdk_api_domain", null));
        // Reading through PublicSetting with an Integer default returns the stored int, here 2.
        assertEquals(Integer.valueOf(2), PublicSetting.get("im_api_env", 0));
        // A stored value of another type than the default's gives the default.
        assertEquals("x", PublicSetting.get("im_api_env", "x"));
    }

    @Test
    public void serializedObjectOutlivesMemory() {
        assertNull(SdkSerialize.deserialize(Session.class).token); // nothing stored yet: fresh instance
        Session session = new Session();
        session.token = "t-1";
        // After this call the stored copy, not a new instance, answers deserialize, so token reads
        // "t-1".
        SdkSerialize.serialize(session);
        assertEquals("t-1", SdkSerialize.deserialize(Session.class).token);
    }
}
