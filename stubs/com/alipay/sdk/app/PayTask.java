/*
 * STAND-IN for the Alipay client SDK's PayTask (a billing service that can't be had here). It is not the vendor's code:
 * it takes the order string the SDK's backend gave and answers in the form AliPayImpl reads
 * ("resultStatus={...};memo={...};result={...}"). It answers UNPAID (status 6001, the user left without paying) unless
 * a test's own call to answerPaidForTest(true) made it answer paid (9000). Nothing else sets it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public static final String STATUS_PAID = "9000";
    public static final String STATUS_UNPAID = "6001";

    private static volatile boolean paid;

    /** Test hook only: makes later pay() calls answer paid (true) or unpaid (false). */
    public static void answerPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    public final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public String getVersion() {
        return "stand-in";
    }

    /**
     * @param orderInfo the order string from the backend, e.g. "out_trade_no=SO1&total_amount=6"
     * @param showLoading ignored: there is no screen to show
     */
    public String pay(String orderInfo, boolean showLoading) {
        if (orderInfo == null || orderInfo.isEmpty()) {
            return "resultStatus={4001};memo={order info is empty};result={}";
        }
        // Answers at once, unlike Alipay's pay(), which blocks while its payment screen is up.
        String status = paid ? STATUS_PAID : STATUS_UNPAID;
        return "resultStatus={" + status + "};memo={" + (paid ? "paid" : "not paid") + "};result={" + orderInfo + "}";
    }
}
