/*
 * Carries the outcome of one payment: a result code, details and tip texts, a sub-code and an
 * inquiry URL. Setters return the same object so calls chain. setCode also resets subCode, so
 * setTipResWithSubCode must come after any setCode for its sub-code to survive.
 */
package com.mivaria.operate.recharge;

import android.text.TextUtils;

import com.mivaria.operate.support.Res;

import java.util.Locale;

public class PayStatus {
    public static final int ABNORMAL_SUB_CODE = 11;
    public int code;
    public String details;
    public String tip;
    public int flag;
    public int subCode;
    public String inquiryUrl;

    public PayStatus(int code) {
        setCode(code);
    }

    /**
     * Overwrites subCode with the code. setCode(5).setTipResWithSubCode(res, 11) leaves code 5 and
     * subCode 11, but the reverse order leaves both at 5.
     */
    public PayStatus setCode(int code) {
        this.code = code;
        this.subCode = code;
        return this;
    }

    public PayStatus setDetailsRes(int res) {
        return setDetails(Res.getString(res));
    }

    public PayStatus setTip(String tip) {
        this.tip = tip;
        return this;
    }

    public PayStatus setTipResWithSubCode(int res, int subCode) {
        this.tip = Res.getString(res);
        this.subCode = subCode;
        return this;
    }

    @Override
    public String toString() {
        return "PayStatus{" +
                "code=" + code +
                ", details='" + details + '\'' +
                ", tip='" + tip + '\'' +
                ", inquiryUrl='" + inquiryUrl + '\'' +
                '}';
    }

    public void setInquiryUrl(String inquiryUrl) {
        this.inquiryUrl = inquiryUrl;
    }

    public PayStatus setTipRes(int res) {
        return setTip(Res.getString(res));
    }

    public PayStatus setDetails(String details) {
        this.details = details;
        return this;
    }

    public boolean isSuccessOrProcessing() {
        // 0：支付成功，2：处理中
        return code == 0 || code == 2;
    }

    /**
     * When no URL was set or it is empty, builds a query URL from the current order's pay id, read
     * from the ApiRecharge singleton.
     */
    public String getInquiryUrl() {
        if (!TextUtils.isEmpty(inquiryUrl)) return inquiryUrl;
        String payId = ApiRecharge.getInstance().getOrder().getPayId();
        return String.format(Locale.US, "%s?ac=display&porder=%s", "https://pay.example/", payId);
    }
}
