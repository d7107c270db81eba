/*
 * Parses the coupon-popup response into a NewCoupon.NewCouponModel. CouponDialogModel.parse reads
 * the "config" object for the title, the first button, the close-button flag, the tips and the
 * money text. It then builds one CouponItemModel per entry of "list". Missing keys fall back to
 * org.json opt defaults: empty string, 0 or false. When "config" is absent entirely, the button
 * and tips fields stay null.
 */
package com.mivaria.operate.coupon;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class CouponModel implements ResponseModel {
    public NewCoupon.NewCouponModel newCoupon;

    public CouponModel() {}

    public static class CouponDialogModel {
        public String title;
        public boolean hasCloseButton;
        public String buttonName;
        public String buttonUrl;
        public String buttonFunc;
        public String tipsName;
        public String tipsUrl;
        public String tipsFunc;
        public String tipsCouponMoney;
        public ArrayList<CouponItemModel> coupons;
        public int btnType;

        public JSONObject config;

        public CouponDialogModel() {
            coupons = new ArrayList<>();
        }

        /**
         * Any earlier contents of coupons are kept, because items are only appended.
         */
        public void parse(JSONObject data){
            config = data.optJSONObject("config");
            if (null != config) {
                title = config.optString("title");
                JSONArray buttons = config.optJSONArray("buttons");
                // Only the first button is read; later entries in "buttons" are ignored.
                if (null != buttons && null != buttons.optJSONObject(0)) {
                    JSONObject btn = buttons.optJSONObject(0);
                    buttonName = btn.optString("name");
                    buttonFunc = btn.optString("func");
                    buttonUrl = btn.optString("url");
                }
                // Any "btn_x" object turns the close button on; its contents are not read.
                hasCloseButton = null != config.optJSONObject("btn_x");
                btnType = config.optInt("btn_type");
                JSONObject tips = config.optJSONObject("tips");
                // Without "tips", tipsName and tipsFunc stay null, and handleAction treats a null
                // func as no action.
                if (tips != null) {
                    tipsName = tips.optString("name");
                    tipsFunc = tips.optString("func");
                    tipsUrl = tips.optString("url");
                }
                tipsCouponMoney = config.optString("tips_coupon_money");
            }
            JSONArray list = data.optJSONArray("list");
            if (null != list) {
                // One item is added per index, so coupons grows by exactly list.length().
                for (int i = 0; i < list.length(); i++) {
                    CouponModel.CouponDialogModel.CouponItemModel item = new CouponModel.CouponDialogModel.CouponItemModel();
                    item.parse(list.optJSONObject(i));
                    coupons.add(item);
                }
            }
        }

        public static class CouponItemModel {
            public String name;
            public String button;
            public int id;
            public int type;
            public int status;
            public String checkFalseMsg;
            public int numClaimed;
            public String minRechargeTxt;
            public int quota;
            public String expireTime;
            public int iconType;

            public String iconTitle;

            public void parse(JSONObject data){
                id = data.optInt("id");
                type = data.optInt("type");
                quota = data.optInt("quota");
                name = data.optString("name");
                minRechargeTxt = data.optString("min_recharge_txt");
                expireTime = data.optString("expire_time_txt");
                iconType = data.optInt("icon_type");
                iconTitle = data.optString("icon_title");
                button = data.optString("button");
                status = data.optInt("status");
                checkFalseMsg = data.optString("check_false_msg");
                JSONObject userLog = data.optJSONObject("user_log");
                // numClaimed stays 0 when "user_log" is absent, and the claimed-count badge then
                // stays hidden.
                if(userLog != null){
                    numClaimed = userLog.optInt("num_claimed");
                }
            }
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject lazy) {
        return new JSONLint().same(0, "code")
                .notEmpty("result").on(lazy);
    }

    @Override
    public void parse(JSONObject data) {
        // The top-level model keeps only the NewCouponModel form. Each parse replaces it with a
        // fresh instance.
        newCoupon = new NewCoupon.NewCouponModel();
        newCoupon.parse(data);
    }
}
