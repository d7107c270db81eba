package com.mivaria.operate.recharge.channel;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.Player;
import com.mivaria.operate.recharge.PayDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** An order the cashier page pays by Alipay, and Alipay answers paid: the game hears the success. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayChannelTest {

    @Test
    public void paidAlipayAnswerReachesTheGameAsSuccess() throws Exception {
        Player player = new Player().init();
        player.passwordLogin("13800003333", "pw-1");
        // Set before pay() so the Alipay step of this order comes back as paid rather than
        // cancelled.
        PayTask.answerPaidForTest(true); // the player pays in Alipay's screens
        // pay() returns the cashier dialog; its decor view holds the WebView whose script
        // interface is used below.
        ShadowWebView cashier = Player.page(player.pay("3387-o2", 6).getWindow().getDecorView());

        // As the page's script does: pay by Alipay, and close once the answer came.
        PayDialog.PayNativeApi api = (PayDialog.PayNativeApi) cashier.getJavascriptInterface("payNativeApi");
        JSONObject order = new JSONObject(api.order());
        // Money and mark are echoed from api.order(), so the request matches the game's order; a
        // different mark or amount does not match.
        api.pay(new JSONObject().put("channel", AliPayImpl.CHANNEL_ID).put("money", order.get("money")).put("mark", order.get("mark")).toString(), "onPay", "onInquiry");
        // Dismiss only once the page's onPay callback has run, as the page script does.
        Player.await(() -> String.valueOf(cashier.getLastEvaluatedJavascript()).startsWith("onPay("));
        api.dismiss();
        // The game hears its own order id, not the backend's.
        assertEquals("pay success 3387-o2", player.awaitHeard("pay"));
        player.stop();
    }
}
