/*
 * Sets the DLL strategy to Builtin in PublicSetting and loads through DLL.load. It then checks
 * that the resulting DLLImplApk runs OperateImpl with the app's own class loader, resources and
 * package name, and that DLLHelper prefers the built-in impl and resolves the same object.
 */
package com.mivaria.operate.dll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.PublicSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DLLBuiltinTest {

    @Test
    public void builtinSettingRunsTheImplOfThisBuildWithTheAppsLoaderAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        // Stored before load runs, so the load sees Builtin.
        PublicSetting.set(app, DLL.STRATEGY_KEY, "Builtin");

        AtomicReference<AlResult<DLLImplApk>> loaded = new AtomicReference<>();
        DLL.load(app, new AlProgress<DLLImplApk>() {
            @Override
            public void onFinished(AlResult<DLLImplApk> result) {
                loaded.set(result);
            }
        });

        // Read straight after load returns, so this depends on onFinished having run by then; the
        // message is shown if loading failed.
        assertTrue(loaded.get().message(), loaded.get().success());
        DLLImplApk impl = loaded.get().data();
        assertTrue(impl.isBuiltinMode());
        assertTrue(impl.getImplObject(IOperate.class) instanceof OperateImpl);
        assertSame(app.getClassLoader(), impl.getClassLoader());
        assertSame(app.getResources(), impl.getResources());
        assertEquals(app.getPackageName(), impl.getImplPkgName());
        DLLHelper helper = new DLLHelper();
        assertTrue(helper.prefBuiltinImpl());
        // assertSame shows that resolveImpl returns the very instance the loaded impl hands out,
        // not a new one.
        assertSame(impl.getImplObject(IOperate.class), helper.resolveImpl());
    }
}
