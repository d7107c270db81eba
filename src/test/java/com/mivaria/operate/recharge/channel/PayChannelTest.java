package com.mivaria.operate.recharge.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.TestBackend;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PayChannelTest {

    @Before
    public void sdkContext() {
        AlContext.appContext = RuntimeEnvironment.getApplication();
    }

    final ApiRecharge recharge = ApiRecharge.getInstance();

    @After
    public void tearDown() {
        PayTask.answerPaidForTest(false);
        recharge.inProgress = false;
        recharge.order = null;
        recharge.status = null;
        recharge.listener = null;
    }

    OrderModel pageOrder(String details) {
        OrderModel order = new OrderModel(new TheeOrder(6, "m-1", "gems"));
        order.parseDetails(details);
        return order;
    }

    @Test
    public void channelComesFromThePagesChoice() {
        recharge.order = pageOrder("{\"channel\":\"77\",\"money\":\"6\",\"mark\":\"m-1\"}");
        assertTrue(AbsPayImpl.create(recharge.order.getChannelId()) instanceof AliPayImpl);
        recharge.order = pageOrder("{\"channel\":\"54\",\"money\":\"6\",\"mark\":\"m-1\"}");
        assertTrue(AbsPayImpl.create(recharge.order.getChannelId()) instanceof WechatH5Impl);
        recharge.order = pageOrder("{\"channel\":\"99\",\"money\":\"6\",\"mark\":\"m-1\"}");
        assertNull(AbsPayImpl.create(recharge.order.getChannelId()));
        // A coupon that covers the order makes it free, whatever the channel.
        recharge.order = pageOrder("{\"channel\":\"77\",\"money\":\"6\",\"mark\":\"m-1\",\"coupon_money\":\"6\"}");
        assertTrue(AbsPayImpl.create(recharge.order.getChannelId()) instanceof ZeroPayImpl);

        // Web pages pay through their own set: WeChat, or free for a zero amount; no Alipay.
        assertTrue(AbsPayImpl.createImpl("54", 6) instanceof com.mivaria.operate.extension.platform.WechatH5Impl);
        assertTrue(AbsPayImpl.createImpl("77", 0) instanceof com.mivaria.operate.extension.platform.ZeroPayImpl);
        assertNull(AbsPayImpl.createImpl("77", 6));
    }

    AlResult<PayStatus> alipay(Activity activity) throws Exception {
        AtomicReference<AlResult<PayStatus>> result = new AtomicReference<>();
        new AliPayImpl().doPay(activity, new JSONObject().put("order_id", "SO1").put("params", "out_trade_no=SO1"), result::set);
        return TestBackend.await(result);
    }

    @Test
    public void unpaidAlipayAnswerReachesTheGameAsFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<String> heard = new AtomicReference<>();
        recharge.order = pageOrder("{\"channel\":\"77\",\"money\":\"6\",\"mark\":\"m-1\"}");
        recharge.status = new PayStatus(ApiRecharge.STATUS_PROCESSING);
        recharge.listener = (success, code, message) -> heard.set(success + "/" + code);
        recharge.inProgress = true;

        AlResult<PayStatus> unpaid = alipay(activity);
        assertFalse(unpaid.success());
        assertEquals(1, unpaid.code());

        // As PayDialog does: the result becomes the recharge's status, and closing reports it.
        recharge.getStatus().setCode(unpaid.code()).setDetails(unpaid.message());
        recharge.cancel();
        assertEquals("false/1", heard.get());
        assertFalse(recharge.isPaySuccess());

        PayTask.answerPaidForTest(true);
        AlResult<PayStatus> paid = alipay(activity);
        assertTrue(paid.success());
        assertEquals(0, paid.code());
    }
}
