package com.mivaria.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaria.operate.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** A game's pay opens the cashier page that the config names; left unpaid, the game hears the failure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CashierTest {

    @Test
    public void unpaidOrderReachesTheCashierAndTheGameHearsTheFailure() throws Exception {
        Player player = new Player().init();
        player.passwordLogin("13800003333", "pw-1");
        ShadowWebView cashier = Player.page(player.pay("3387-o1", 6).getWindow().getDecorView());
        assertEquals(player.server.origin() + "/files/cashier.html", cashier.getLastLoadedUrl());

        // As the page's script does: read the order, pay it by Alipay, and close once the answer (unpaid) came.
        PayDialog.PayNativeApi api = (PayDialog.PayNativeApi) cashier.getJavascriptInterface("payNativeApi");
        JSONObject order = new JSONObject(api.order());
        api.pay(new JSONObject().put("channel", "77").put("money", order.get("money")).put("mark", order.get("mark")).toString(), "onPay", "onInquiry");
        Player.await(() -> String.valueOf(cashier.getLastEvaluatedJavascript()).startsWith("onPay("));
        assertTrue(player.server.calls.contains("order-create"));
        api.dismiss();
        String heard = player.awaitHeard("pay");
        assertTrue(heard, heard.startsWith("pay failed 3387-o1 code : 1"));
        player.stop();
    }
}
