/*
 * Tests the path from a parsed page choice to the backend post. pageOrder builds an OrderModel
 * from a fixed game order plus JSON details, and place() posts it through OrderPoster to a
 * TestBackend and waits for the callback. The backend's reply comes from the answer field, read on
 * each request, so a test can change it between posts. The tests cover how the details are
 * validated and matched against the game order, which form fields reach the backend, and how the
 * reply code sets success and coupon matching.
 */
package com.mivaria.operate.recharge.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.TestBackend;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OrderPosterTest {

    TestBackend server;
    /**
     * Read by the backend lambda at request time, so assigning it after start() still takes
     * effect.
     */
    String answer;

    @Before
    public void setUp() {
        // Each test re-initialises AlContext with the Robolectric application.
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
    }

    @After
    public void tearDown() {
        // The validation-only test never starts a backend, so server can be null here.
        if (server != null) server.stop();
    }

    /**
     * The game order is fixed at 6.50 with mark m-1; the details are what the model compares
     * against it.
     */
    OrderModel pageOrder(String details) {
        TheeOrder order = new TheeOrder(6.50, "m-1", "60 gems").serverId("s1").serverName("S One")
                .roleId("r1").roleName("hero").roleLevel("9").passthrough("{\"k\":1}");
        OrderModel model = new OrderModel(order);
        model.parseDetails(details);
        return model;
    }

    AlResult<JSONObject> place(OrderModel model, Map<String, String> extra) throws Exception {
        AtomicReference<AlResult<JSONObject>> result = new AtomicReference<>();
        // A null first argument is passed; extra holds additional form fields, such as body, or is
        // null.
        new OrderPoster().placeOrder(null, model, extra, result::set);
        return TestBackend.await(result);
    }

    @Test
    public void orderPostCarriesTheGameOrderAndThePageChoices() throws Exception {
        server = TestBackend.start((name, form) -> answer);
        answer = "{\"code\":0,\"result\":{\"order_id\":\"SO1\",\"params\":\"out_trade_no=SO1\",\"coupon_money\":\"1.00\"}}";
        OrderModel model = pageOrder("{\"channel\":\"77\",\"money\":\"6.5\",\"mark\":\"m-1\",\"coupon_id\":\"c9\",\"coupon_money\":\"1\",\"memo\":\"gift\"}");
        // validate() returns 0 for well-formed details, here channel 77 and numeric money 6.5.
        assertEquals(0, model.validate());
        assertTrue(model.isOrderMatched());
        // Copies memo and coupon from the details into what is posted, so coupon_id c9 and memo
        // gift appear in the form below.
        model.syncMemoCoupon();

        AlResult<JSONObject> result = place(model, new ChainedMap<String, String>().chain("body", "gems"));

        assertTrue(result.message(), result.success());
        assertEquals("SO1", result.data().optString("order_id"));
        // The reply's coupon_money 1.00 equals the page's 1, so the coupon counts as matched.
        assertTrue(model.isCouponMatched());
        assertEquals("order-create", server.names.get(0));
        Map<String, String> body = server.bodies.get(0);
        assertEquals("6.5", body.get("money"));
        assertEquals("m-1", body.get("mark"));
        assertEquals("60 gems", body.get("commodity"));
        assertEquals("{\"k\":1}", body.get("passthrough"));
        assertEquals("s1", body.get("server_id"));
        assertEquals("S One", body.get("server_name"));
        assertEquals("r1", body.get("role_id"));
        assertEquals("hero", body.get("role_name"));
        assertEquals("9", body.get("role_level"));
        assertEquals("77", body.get("channel"));
        assertEquals("c9", body.get("coupon_id"));
        assertEquals("gift", body.get("memo"));
        // Entries from the extra map are added to the form as given.
        assertEquals("gems", body.get("body"));
    }

    @Test
    public void backendCodeDecidesWhetherTheOrderIsPlaced() throws Exception {
        server = TestBackend.start((name, form) -> answer);
        OrderModel model = pageOrder("{\"channel\":\"54\",\"money\":\"6.5\",\"mark\":\"m-1\",\"coupon_id\":\"c9\",\"coupon_money\":\"2\"}");

        // Code 1 is a refusal, and its message comes straight from the backend.
        answer = "{\"code\":1,\"message\":\"sold out\"}";
        AlResult<JSONObject> refused = place(model, null);
        assertFalse(refused.success());
        assertEquals(1, refused.code());
        assertEquals("sold out", refused.message());

        // -3088: placed, but no pay app is to be opened; still a success.
        answer = "{\"code\":-3088,\"result\":{\"order_id\":\"SO2\"}}";
        AlResult<JSONObject> skipped = place(model, null);
        assertTrue(skipped.success());
        assertEquals(-3088, skipped.code());
        // The backend applied no coupon although the page showed one.
        assertFalse(model.isCouponMatched());
    }

    @Test
    public void pageMustEchoTheGameOrderAndNameAChannel() {
        // Money is compared by value and the mark must equal the game order's: a different mark or
        // 0.65 fails, while 6.50 matches 6.5.
        assertFalse(pageOrder("{\"channel\":\"54\",\"money\":\"6.5\",\"mark\":\"other\"}").isOrderMatched());
        assertFalse(pageOrder("{\"channel\":\"54\",\"money\":\"0.65\",\"mark\":\"m-1\"}").isOrderMatched());
        assertTrue(pageOrder("{\"channel\":\"54\",\"money\":\"6.50\",\"mark\":\"m-1\"}").isOrderMatched());
        // A missing channel or non-numeric money makes validate() return nonzero.
        assertNotEquals(0, pageOrder("{\"money\":\"6.5\",\"mark\":\"m-1\"}").validate());
        assertNotEquals(0, pageOrder("{\"channel\":\"54\",\"money\":\"six\",\"mark\":\"m-1\"}").validate());

        // isFree holds when the coupon covers the price: 6 against 6.5 is not free, 6.5 is.
        assertFalse(pageOrder("{\"channel\":\"54\",\"money\":\"6.5\",\"mark\":\"m-1\",\"coupon_money\":\"6\"}").isFree());
        assertTrue(pageOrder("{\"channel\":\"54\",\"money\":\"6.5\",\"mark\":\"m-1\",\"coupon_money\":\"6.5\"}").isFree());
    }
}
