/*
 * Immutable result of a pre-login check: a status code, an operator type, a service type, a masked
 * phone string and a new-number flag. The operator type arrives either as an int, stored as given,
 * or as a string code that parseOperatorType maps onto the OPERATOR_ constants. serviceType is
 * always stored as given. The four-argument constructors set newPhoneNo to false, and the
 * five-argument ones take it from the caller.
 */
package com.mivaria.operate.account.onekey.api;

public class PreLoginStatus {
    /**
     * Recognised operator codes map to 0 through 2; everything else maps to 3.
     */
    public static final int OPERATOR_CM = 0;
    public static final int OPERATOR_CU = 1;
    public static final int OPERATOR_CT = 2;
    public static final int OPERATOR_UNKNOWN = 3;

    /**
     * These reuse the values 0 through 3 of the operator constants, so a bare int does not say
     * which kind it is.
     */
    public static final int SERVICE_CM = 0;
    public static final int SERVICE_CU = 1;
    public static final int SERVICE_CT = 2;
    public static final int SERVICE_UNKNOWN = 3;

    public final long code;
    public final int operatorType;
    public final int serviceType;

    public final String desensitisedPhone;
    public final boolean newPhoneNo;

    public PreLoginStatus(long code, String operatorType, int serviceType, String desensitisedPhone) {
        this.code = code;
        // The string form is parsed here, so an unrecognised code is stored as OPERATOR_UNKNOWN
        // rather than rejected.
        this.operatorType = parseOperatorType(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus(long code, String operatorType, int serviceType, String desensitisedPhone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = parseOperatorType(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * The int forms copy operatorType without a range check, so a value outside 0 through 3 is
     * kept as it is.
     */
    public PreLoginStatus(long code, int operatorType, int serviceType, String desensitisedPhone) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus(long code, int operatorType, int serviceType, String desensitisedPhone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * The match is exact and case-sensitive, and calling equals on the literal makes null safe.
     * For example "CU" gives 1, while "cu", "", or null give OPERATOR_UNKNOWN (3).
     */
    public static int parseOperatorType(String operatorType) {
        if ("CM".equals(operatorType)) {
            return OPERATOR_CM;
        } else if ("CU".equals(operatorType)) {
            return OPERATOR_CU;
        } else if ("CT".equals(operatorType)) {
            return OPERATOR_CT;
        }
        return OPERATOR_UNKNOWN;
    }

    public long getCode() {
        return code;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public int getServiceType() {
        return serviceType;
    }

    public String getDesensitisedPhone() {
        return desensitisedPhone;
    }

    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }

    @Override
    public String toString() {
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", serviceType=" + serviceType +
                ", desensitisedPhone='" + desensitisedPhone + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }
}
