/*
 * Static predicates that classify an anti-addiction result by its popup contents and its response
 * code.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.support.AlResult;

public class AgaStatus {

    /**
     * True when at least one of the five popup sections is present; data() must not be null.
     */
    public static boolean hasAntiData(AlResult<AntiEntity> model) {
        AntiEntity data = model.data();
        return !(data.getAgaDialog() == null
                && data.getAuthDialog() == null
                && data.getManualCheck() == null
                && data.getLoading() == null
                && data.getSync() == null);
    }

    /**
     * A result counts as rejected if it failed or its code is 401, 402 or 403.
     */
    public static boolean isRejected(AlResult<AntiEntity> model) {
        return !model.success() || model.code() == 401 || model.code() == 402 || model.code() == 403;
    }

    /**
     * Only codes 100, 200, 201 and 202 count here.
     */
    public static boolean hasActionCode(AlResult<AntiEntity> antiResult) {
        return antiResult.code() == 100
                || antiResult.code() == 200
                || antiResult.code() == 201
                || antiResult.code() == 202;
    }
}
