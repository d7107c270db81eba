package com.mivaria.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import com.mivaria.operate.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** A game's pay opens the cashier page that the config names; left unpaid and closed through the retain page, the game hears the failure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CashierTest {

    @Test
    public void unpaidOrderReachesTheCashierAndTheGameHearsTheFailure() throws Exception {
        Player player = new Player().init();
        player.passwordLogin("13800003333", "pw-1");
        // The order is "3387-o1" with an amount of 6.
        ShadowWebView cashier = Player.page(player.pay("3387-o1", 6).getWindow().getDecorView());
        assertEquals(player.server.origin() + "/files/cashier.html", cashier.getLastLoadedUrl());

        // As the page's script does: read the order, pay it by Alipay, and close once the answer (unpaid) came.
        PayDialog.PayNativeApi api = (PayDialog.PayNativeApi) cashier.getJavascriptInterface("payNativeApi");
        JSONObject order = new JSONObject(api.order());
        // Money and mark are echoed from the order the page read, so the server sees the same
        // order.
        api.pay(new JSONObject().put("channel", "77").put("money", order.get("money")).put("mark", order.get("mark")).toString(), "onPay", "onInquiry");
        // The pay answer arrives as a call to the page's onPay callback.
        Player.await(() -> String.valueOf(cashier.getLastEvaluatedJavascript()).startsWith("onPay("));
        assertTrue(player.server.calls.contains("order-create"));

        // The page's close asks through the retain page: "go on" keeps the cashier, "leave" closes it.
        api.showRetainDialog(player.server.origin() + "/files/retain.html");
        Dialog retain = Player.awaitDialog("PayRetainDialog");
        ShadowWebView page = Player.page(retain.getWindow().getDecorView());
        assertEquals(player.server.origin() + "/files/retain.html", page.getLastLoadedUrl());
        PayDialog.PayRetainNativeApi answers = (PayDialog.PayRetainNativeApi) page.getJavascriptInterface("payRetainNativeApi");
        answers.goonPay();
        // "Go on" closes only the retain page.
        Player.await(() -> !retain.isShowing());
        assertFalse(retain.isShowing());
        assertTrue(api.outerDialog().isShowing());
        // Nothing about the payment has reached the game yet.
        assertFalse(player.heard.stream().anyMatch(s -> s.startsWith("pay")));
        api.showRetainDialog(player.server.origin() + "/files/retain.html");
        // The same retain dialog shows again.
        Player.await(retain::isShowing);
        answers.leaveNow();
        String heard = player.awaitHeard("pay");
        assertFalse(api.outerDialog().isShowing());
        // Leaving unpaid reports a failure for this order with code 1.
        assertTrue(heard, heard.startsWith("pay failed 3387-o1 code : 1"));
        player.stop();
    }
}
