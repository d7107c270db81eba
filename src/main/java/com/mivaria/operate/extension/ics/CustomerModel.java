/*
 * Response model for the customer configuration request. It accepts a reply whose code is 0 and
 * whose result is non-empty, then reads the entry URL, page settings and the is_54kf flag from the
 * customer object.
 */
package com.mivaria.operate.extension.ics;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class CustomerModel implements ResponseModel {

    public String enterUrl;
    public String title;
    public String orientation;
    public int navigation;
    public boolean is54Kf;

    public CustomerModel() {}

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Without a customer object every field keeps its default: null strings, zero navigation
        // and is54Kf false.
        JSONObject customer = json.optJSONObject("customer");
        if (customer != null) {
            enterUrl = customer.optString("enter_url");
            JSONObject config = customer.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");
                orientation = config.optString("orientation");
                navigation = config.optInt("navigation");
            }
            // Only the string "1" sets is54Kf; a missing key falls back to "0".
            is54Kf = customer.optString("is_54kf", "0").equals("1");
        }
    }

    @Override
    public String toString() {
        return "CustomerModel{" +
                "enter_url='" + enterUrl + '\'' +
                ", title='" + title + '\'' +
                ", orientation='" + orientation + '\'' +
                ", navigation=" + navigation +
                ", is_54kf=" + is54Kf +
                '}';
    }
}
