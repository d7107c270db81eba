/*
 * Shows short toasts via the AlContext application context, skipping silently when it is null;
 * showToast also skips null or empty text.
 */
package com.mivaria.operate.impl.support;

import android.text.TextUtils;
import android.widget.Toast;

import com.mivaria.operate.support.AlContext;

public class DLLToast {
    public static void showToast(CharSequence text) {
        if (AlContext.appContext() != null) {
            if (!TextUtils.isEmpty(text)) {
                Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The id is read through DLLRes, so it must belong to the implementation package's resources.
     */
    public static void showToastResource(int id) {
        if (AlContext.appContext() != null) {
            Toast.makeText(AlContext.appContext(), DLLRes.getString(id), Toast.LENGTH_SHORT).show();
        }
    }
}
