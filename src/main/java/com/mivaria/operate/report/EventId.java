/*
 * Names the analytics events as string constants and keeps, in EventAttribute, the attribute
 * values that go with them. Nothing here computes anything: a screen writes an attribute and then
 * reports one of the event names, so the attribute has to be written before the event it belongs
 * to is reported. Because the fields are static, every report in the process reads the same values
 * until the next write.
 */
package com.mivaria.operate.report;

/**
 * Event names plus EventAttribute, whose mutable static fields are set by the screens just before
 * they report and read by {@link EventReport}. They stay empty until set and keep their last value.
 */
public class EventId {

    /**
     * Every field is static, so there is one set of values for the whole process. A value left by
     * an earlier flow is still read by a later report unless the screen writes it again.
     */
    public static class EventAttribute {
        // login
        public static String loginReferrer = "";
        public static String loginType = "";
        public static String loginPopupElementName = "";
        /**
         * pendingLoginReferrer and loginReferrer are separate fields, so writing one leaves the
         * other as it was.
         */
        public static String pendingLoginReferrer = "";
        public static String module = "";
        public static String action = "";

        // account selector
        public static String accountPopupElementName = "";
        public static String actionName = "";
        public static String sceneName = "";
        public static String pendingAccountReferrer = "";
        public static String accountCreateReferrer = "";

        // policy
        public static String policyReferrer = "";
        public static String policyElementName = "";

        // storage login
        public static String storageReferrer = "";

        // startup ad
        public static String adItemId = "";
        public static String adItemName = "";
        public static String adItemType = "";
        public static String adThingsType = "";

        // floating ball / user center
        public static String ballElementContent = "";
        /**
         * launchTime and lastTime are numbers that stay 0 until set, unlike the empty text the
         * fields around them start with.
         */
        public static long launchTime = 0L;
        public static long lastTime = 0L;

        // coupon
        public static String couponIds = "";
        /**
         * couponNum is an int kept apart from couponIds, so nothing here keeps the count in step
         * with the ids listed.
         */
        public static int couponNum = 0;
        public static String couponButtonType = "";
        public static String couponPopSdkInner = "";

        // vending app download
        public static String downloadReferrer = "";
        public static String downloadElementName = "";
        public static String vendingDownloadFrom = "";

        // exit popup
        public static String exitPopId = "";
        public static String exitPopTitle = "";
        public static String exitPopClickArea = "";
        public static String exitPopResult = "";
        public static String exitElementContent = "";

        // game update
        public static String minetabReferrer = "";
        public static String gameUpdateItemType = "";
        public static String gameUpdateElementName = "";

        // maintenance
        public static String weihuItemName = "";
        public static String weihuItemType = "";
    }

    /**
     * Each constant's value is the event name as it is sent, and the Java name can differ from it.
     * For example, policyUpdateClick holds "policy_update_popup_click" and exception holds
     * "operate_exception".
     */
    public static final String loginSuccess = "login_success";
    public static final String loginAccount = "login_account";
    public static final String loginPopupClick = "login_popup_click";
    public static final String accountPopupClick = "account_popup_click";
    public static final String accountStreamerClick = "account_streamer_click";
    public static final String policyPopupClick = "policy_popup_click";
    public static final String policyUpdateClick = "policy_update_popup_click";
    public static final String realnameSuccess = "realname_success";

    public static final String adExposure = "ad_popup_exposure";
    public static final String adClick = "ad_popup_click";
    public static final String targetAdExposure = "target_popup_exposure";
    public static final String targetAdClick = "target_popup_click";

    public static final String ballExposure = "ball_exposure";
    public static final String ballOpen = "ball_open";

    public static final String couponExposure = "coupon_popup_exposure";
    public static final String couponClick = "coupon_popup_click";

    /**
     * The download events carry a "vending_" prefix in their values, though their Java names do
     * not.
     */
    public static final String downloadPopupExposure = "vending_download_popup_exposure";
    public static final String downloadPopupClick = "vending_download_popup_click";
    public static final String downloadSuccess = "vending_download_success";

    public static final String exitDialogExposure = "exit_popup_exposure";
    public static final String exitDialogClick = "exit_popup_click";

    public static final String gameUpdateExposure = "game_update_popup_exposure";
    public static final String gameUpdateClick = "game_update_popup_click";

    public static final String weihuExposure = "weihu_popup_exposure";

    public static final String exception = "operate_exception";
}
