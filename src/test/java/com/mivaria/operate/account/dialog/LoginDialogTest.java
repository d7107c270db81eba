/*
 * Drives the login dialog through a password login before the terms are accepted. The login click
 * must raise CheckProtocolDialog and send nothing. Only accepting that dialog sends the typed
 * account and password to password-login. The backend refuses every call, because the test checks
 * only what was sent.
 */
package com.mivaria.operate.account.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.account.protocol.CheckProtocolDialog;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    TestBackend server;

    @After
    public void tearDown() {
        // stop only points ApiProvider back at its default; the shared server keeps running.
        if (server != null) server.stop();
    }

    @Test
    public void passwordLoginWaitsForTheProtocolThenSendsTheDialogsInput() throws Exception {
        // The same refusal for every endpoint, since no assertion depends on the response.
        server = TestBackend.start((name, form) -> "{\"code\":100201,\"message\":\"refused\"}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginConfigModel config = new LoginConfigModel();
        config.parse(new JSONObject("{\"enter\":{\"phone\":\"Phone\",\"quick\":\"App\"},\"protocol\":\"Terms\","
                + "\"accept_protocol\":{\"title\":\"Terms\",\"tips\":\"Please accept\",\"buttons\":[{\"name\":\"Accept\"}]}}"));
        // A no-op listener, so the presenter has somewhere to report the refused login.
        LoginPresenter.getInstance().setFinishListener(result -> { });
        LoginDialog dialog = new LoginDialog(activity, config, new QuickLogin(), false, "");
        dialog.show();
        // Lets work posted by show() run before any view's visibility is read.
        ShadowLooper.idleMainLooper();
        // The companion app isn't installed: its entry isn't offered.
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_ope_login_id_tv_enter_quick")).getVisibility());

        // Switches the dialog to password mode before its fields are filled.
        dialog.findViewById(Res.id("thee_ope_login_id_tv_pwd_login")).performClick();
        ((EditText) dialog.findViewById(Res.id("thee_ope_login_id_et_account"))).setText("13800003333");
        ((EditText) dialog.findViewById(Res.id("thee_ope_login_id_et_password"))).setText("pw-1");
        dialog.findViewById(Res.id("thee_ope_login_id_tv_login")).performClick();
        // Runs the click's posted work, which is where the accept dialog appears.
        ShadowLooper.idleMainLooper();

        // Not accepted yet: the accept dialog asks and nothing is sent.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof CheckProtocolDialog);
        // Empty records prove that no request left before acceptance.
        assertTrue(server.names.isEmpty());
        assertFalse(dialog.isProtocolAccepted());

        ask.findViewById(Res.id("thee_ope_account_check_protocol_id_tv_accept")).performClick();
        // Waits for the first recorded request, after which body can find the login form.
        TestBackend.await(() -> !server.names.isEmpty());
        assertTrue(dialog.isProtocolAccepted());
        Map<String, String> body = server.body("password-login");
        assertEquals("13800003333", body.get("username"));
        assertEquals("pw-1", body.get("password"));
    }
}
