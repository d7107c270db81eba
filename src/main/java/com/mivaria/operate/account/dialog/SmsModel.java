/*
 * Holds the parsed reply to an SMS-code request. parse fills interval, to and sms with optInt and
 * optString, so missing keys give 0 or an empty string.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class SmsModel implements ResponseModel {

    public int interval;
    public String to;
    public String sms;

    public SmsModel() {}

    public int getInterval() {
        return interval;
    }

    public String getContent() {
        return sms;
    }

    public String getTarget() {
        return to;
    }



    @Override
    public void parse(JSONObject response) {
        interval = response.optInt("interval");
        to = response.optString("to");
        sms = response.optString("sms");
    }

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        // The reply counts as successful only when JSONLint finds a non-empty result entry.
        return new JSONLint().notEmpty("result").on(response);
    }
}
