package com.quicksdk.apiadapter.game3387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;

import com.mivaria.operate.support.Res;
import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IAdapterFactory;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.StandInServer;

/** The host's calls into the adapter reach its init and login notifiers, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdapterFactoryTest {

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
    }

    static Dialog awaitDialog(String simpleName) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getClass().getSimpleName().equals(simpleName));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void initThenPasswordLoginReachTheGamesNotifiers() throws Exception {
        StandInServer server = new StandInServer(0).start();
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        server.writeExternalProperties(app.getExternalFilesDir(null));
        AtomicReference<String> init = new AtomicReference<>(), login = new AtomicReference<>();
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            public void onSuccess() {
                init.set("success");
            }

            public void onFailed(String message, String trace) {
                init.set(message);
            }
        }).setLoginNotifier(new LoginNotifier() {
            public void onSuccess(UserInfo user) {
                login.set(user.getUID());
            }

            public void onCancel() {
                login.set("cancel");
            }

            public void onFailed(String message, String trace) {
                login.set(message);
            }
        });
        IAdapterFactory factory = new AdapterFactory();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        factory.adtActivity().onApplicationInit(app);
        factory.adtSdk().init(activity);
        await(() -> init.get() != null);
        assertEquals("success", init.get());

        factory.adtUser().login(activity);
        awaitDialog("LoginProtocolDialog").findViewById(Res.id("thee_id_tv_positive")).performClick();
        Dialog dialog = awaitDialog("LoginDialog");
        assertNotNull(dialog);
        dialog.findViewById(Res.id("thee_ope_login_id_tv_pwd_login")).performClick();
        ((EditText) dialog.findViewById(Res.id("thee_ope_login_id_et_account"))).setText("13800003333");
        ((EditText) dialog.findViewById(Res.id("thee_ope_login_id_et_password"))).setText("pw-1");
        dialog.findViewById(Res.id("thee_ope_login_id_tv_login")).performClick();
        awaitDialog("CheckProtocolDialog").findViewById(Res.id("thee_ope_account_check_protocol_id_tv_accept")).performClick();
        await(() -> login.get() != null);
        assertEquals("10001_1", login.get());
        // The anti-addiction heartbeat follows the setting to the stand-in, which knew the player's token.
        assertTrue(server.calls.contains("heartbeat"));
        server.stop();
    }
}
