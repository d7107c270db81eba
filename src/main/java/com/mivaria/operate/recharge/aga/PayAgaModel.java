/*
 * Parses the dialog payload into plain fields for PayAgaDialog. Under org.json's opt defaults,
 * missing strings become empty strings and missing numbers become 0.
 */
package com.mivaria.operate.recharge.aga;

import org.json.JSONObject;

class PayAgaModel {
    public final String message;
    public String tips;
    public boolean showDetail;
    public String detailUrl;
    public int tid;
    public boolean closeVisible;
    public String closeText;
    public boolean verifyVisible;
    public String verifyText;
    
    public PayAgaModel(JSONObject json) {
        message = json.optString("msg", "");
        tips = json.optString("tips");
        // Each visibility flag is true only when the value is exactly 1. A 0, a 2 or a missing key
        // all read as false.
        showDetail = json.optInt("is_show_detail") == 1;
        detailUrl = json.optString("detail_url");
        // A missing or non-numeric tid reads 0, which PayAgaDialog treats as having no vending-app
        // target.
        tid = json.optInt("tid");
        closeVisible = json.optInt("is_button_close", 0) == 1;
        closeText = json.optString("button_close");
        verifyVisible = json.optInt("is_button_verify", 0) == 1;
        verifyText = json.optString("button_verify");
    }

    @Override
    public String toString() {
        return "AgaModel{" +
                "message='" + message + '\'' +
                ", tips='" + tips + '\'' +
                ", isShowDetail=" + showDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", tid=" + tid +
                ", btnCloseVisible=" + closeVisible +
                ", btnClose='" + closeText + '\'' +
                ", btnVerifyVisible='" + verifyVisible + '\'' +
                ", btnVerify='" + verifyText + '\'' +
                '}';
    }

}
