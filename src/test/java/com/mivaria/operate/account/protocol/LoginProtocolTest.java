/*
 * Tests LoginProtocolModel.checkAndShow. With the protocol accepted, it reports success at once
 * and sends no request. Once declined, it fetches the sdk_popup_protocol label and shows a dialog
 * whose button decides the result. The negative button gives code 1 and keeps needShowProtocol
 * true; the positive one gives success, clears it and posts gameAgreement-saveLog with type 2.
 * tearDown sets the declined flag again, since OperateProvider is a shared singleton.
 */
package com.mivaria.operate.account.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginProtocolTest {

    TestBackend server;

    @After
    public void tearDown() {
        OperateProvider.getInstance().setProtocolDeclined(true);
        if (server != null) server.stop();
    }

    AlResult<Void> showAndPress(Activity activity, String button) throws Exception {
        AtomicReference<AlResult<Void>> heard = new AtomicReference<>();
        // Counts the requests already made, so the wait needs a new label request rather than the
        // previous round's.
        int shown = server.names.size();
        LoginProtocolModel.checkAndShow(activity, heard::set);
        // Waits for both the label request and a showing dialog, since the dialog appears only
        // after the label arrives.
        TestBackend.await(() -> server.names.size() > shown && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("sdk_popup_protocol", server.body("label-single").get("key"));
        dialog.findViewById(Res.id(button)).performClick();
        return TestBackend.await(heard);
    }

    @Test
    public void protocolMustBeAcceptedAgainAfterItWasDeclined() throws Exception {
        // label-single gets the dialog's title, content and buttons; every other endpoint gets an
        // empty success.
        server = TestBackend.start((name, form) -> name.equals("label-single")
                ? "{\"code\":0,\"result\":{\"title\":\"Terms\",\"content\":\"Read them\",\"read\":\"I have read\","
                + "\"btn_ok\":{\"name\":\"Agree\",\"func\":\"ok\"},\"btn_cancel\":{\"name\":\"Leave\",\"func\":\"cancel\"}}}"
                : "{\"code\":0,\"result\":{}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateProvider.getInstance().activityRef = new WeakReference<>(activity);

        // Accepted before: no popup, no request.
        OperateProvider.getInstance().setProtocolDeclined(false);
        AtomicReference<AlResult<Void>> heard = new AtomicReference<>();
        // No wait is needed: when the protocol is already accepted, the result is delivered within
        // the call.
        LoginProtocolModel.checkAndShow(activity, heard::set);
        assertTrue(heard.get().success());
        assertTrue(server.names.isEmpty());

        OperateProvider.getInstance().setProtocolDeclined(true);
        AlResult<Void> declined = showAndPress(activity, "thee_id_tv_negative");
        assertEquals(1, declined.code());
        assertFalse(declined.success());
        assertTrue(OperateProvider.getInstance().needShowProtocol());

        AlResult<Void> accepted = showAndPress(activity, "thee_id_tv_positive");
        assertTrue(accepted.success());
        assertFalse(OperateProvider.getInstance().needShowProtocol());
        // The save log may arrive after the result, so the test waits for it.
        TestBackend.await(() -> server.names.contains("gameAgreement-saveLog"));
        assertEquals("2", server.body("gameAgreement-saveLog").get("type"));
    }
}
