package com.mivaria.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import java.util.HashMap;
import java.util.Map;

/**
 * The carrier of the SIM, from its MCC+MNC code (e.g. "46000"). The order follows PreLoginStatus.OPERATOR_*:
 * CM 0, CU 1, CT 2, UNKNOWN 3. Each carrier names its display name, privacy terms URL and default app logo by
 * resource.
 */
public enum MNC {
    /**
     * Codes are searched in this order; a code listed under two carriers would resolve to the
     * first.
     */
    CM("ct_account_mnc_cm_name", "ct_account_mnc_cm_privacy_url", "46000", "46002", "46004", "46007", "46008"),
    CU("ct_account_mnc_cu_name", "ct_account_mnc_cu_privacy_url", "46001", "46006", "46009"),
    CT("ct_account_mnc_ct_name", "ct_account_mnc_ct_privacy_url", "46003", "46005", "46011"),
    /**
     * No codes, so of() only reaches UNKNOWN as the fallback.
     */
    UNKNOWN("ct_account_mnc_unknown_name", "ct_account_mnc_unknown_privacy_url");

    public final String nameRes;
    public final String privacyRes;
    public final String[] codes;

    MNC(String nameRes, String privacyRes, String... codes) {
        this.nameRes = nameRes;
        this.privacyRes = privacyRes;
        this.codes = codes;
    }

    public int displayName() {
        return Res.string(nameRes);
    }

    public int privacyProtocol() {
        return Res.string(privacyRes);
    }

    public int defaultAppLogo() {
        return Res.drawable("ct_account_default_app_logo");
    }

    /**
     * The SIM's MCC+MNC code, "" without a SIM or telephony.
     */
    public static String value() {
        try {
            // Any failure here, such as a missing service or permission, answers "" instead of
            // throwing.
            TelephonyManager tm = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm != null ? tm.getSimOperator() : null;
            return operator != null ? operator : "";
        } catch (Throwable t) {
            AlLog.e(t, "read sim operator failed");
            return "";
        }
    }

    public static MNC current() {
        return of(value());
    }

    public static MNC of(String mnc) {
        // Only an exact match counts, e.g. "460001" or "46000 " give UNKNOWN.
        if (!TextUtils.isEmpty(mnc)) {
            for (MNC it : values()) {
                for (String code : it.codes) {
                    if (code.equals(mnc)) {
                        return it;
                    }
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * The carrier type of a MCC+MNC code: "cmcc", "cucc", "ctcc" or "unknown".
     */
    public static String mnType(String mnc) {
        // CM gives "cm", then "cmcc"; UNKNOWN gives "unknown", which has no key, so the default
        // answers.
        return MajorTypes.opt(of(mnc).name().toLowerCase(), "unknown");
    }

    public static void showP3rdAndMNC(int p3rdNameRes) {
        AlLog.d("====== 3rd service: %s, MNC: %s(%s)", Res.getString(p3rdNameRes), current(), value());
    }

    /**
     * Carrier types by lower-cased MNC name; the keys the login config uses for its per-carrier texts.
     */
    public static final class MajorTypes {
        public static final Map<String, String> TYPES = new HashMap<>();

        static {
            TYPES.put("cm", "cmcc");
            TYPES.put("cu", "cucc");
            TYPES.put("ct", "ctcc");
        }

        public static String opt(String key, String defValue) {
            String type = TYPES.get(key);
            return type != null ? type : defValue;
        }
    }
}
