/*
 * Checks that StorageLoginSupport writes an encoded client code to a per-storage file and reads it
 * back, that setInvalid hides the SDK copy while a separately written platform copy stays
 * readable, and that a later save makes the SDK copy readable again. Each step builds a new
 * StorageLoginSupport, so whatever carries over between steps is held outside the instance that
 * set it.
 */
package com.mivaria.operate.account.silent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.SdkProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StorageLoginSupportTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test starts with AlContext initialized on the
        // Robolectric application.
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
    }

    /**
     * Turns the callback-style readAccount into a return value; it only works if the callback runs
     * before readAccount returns, otherwise get() gives null.
     */
    static AlResult<String> read(int storage) {
        AtomicReference<AlResult<String>> read = new AtomicReference<>();
        new StorageLoginSupport().readAccount(storage, read::set);
        return read.get();
    }

    @Test
    public void savedClientCodeComesBackUntilTheServerRefusesIt() {
        // Nothing has been saved yet, so the read fails, and its message is the empty string.
        assertFalse(read(StorageLoginSupport.SDK_STORAGE).success());
        assertEquals("", read(StorageLoginSupport.SDK_STORAGE).message());

        // What the login saves is read back by a later process through the silent login's decode.
        assertTrue(new StorageLoginSupport().save(StorageLoginSupport.KEY_LOGIN_CLIENT, XBoxUtils.encode("code-7f3")));
        AlResult<String> stored = read(StorageLoginSupport.SDK_STORAGE);
        assertTrue(stored.success());
        assertEquals("code-7f3", XBoxUtils.decode(stored.message()));
        // The save lands in the file that storageFile names for the SDK storage.
        assertTrue(StorageLoginSupport.storageFile(StorageLoginSupport.SDK_STORAGE).isFile());

        // After 100103 the SDK's copy reads as empty, so the platform's copy is tried next.
        Properties platform = new Properties();
        platform.setProperty(StorageLoginSupport.KEY_LOGIN_CLIENT, XBoxUtils.encode("platform-code"));
        // The platform copy is written directly through SdkProperties under the same key, without
        // going through save.
        assertTrue(SdkProperties.store(StorageLoginSupport.storageFile(StorageLoginSupport.PLATFORM_STORAGE), platform));
        // The flag is set from a new instance, yet the reads that follow see it.
        new StorageLoginSupport().setInvalid(true);
        assertEquals("", read(StorageLoginSupport.SDK_STORAGE).message());
        assertEquals("platform-code", XBoxUtils.decode(read(StorageLoginSupport.PLATFORM_STORAGE).message()));

        // The next login's save makes the SDK's copy good again.
        new StorageLoginSupport().save(StorageLoginSupport.KEY_LOGIN_CLIENT, XBoxUtils.encode("code-8a1"));
        // No setInvalid(false) comes between: the save alone makes the SDK read return the new
        // code.
        assertEquals("code-8a1", XBoxUtils.decode(read(StorageLoginSupport.SDK_STORAGE).message()));
    }
}
