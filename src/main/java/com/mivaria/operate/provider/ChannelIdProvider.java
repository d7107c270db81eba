package com.mivaria.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

/**
 * The distribution channel (canal) of the game package, sent as CANAL_IDENTIFIER. It is read from
 * the application meta-data {@value #META_KEY} (text or number), "" when the package declares none.
 */
class ChannelIdProvider {

    public static final String META_KEY = "CANAL_IDENTIFIER";

    public String channelId = "";

    public void init() {
        Context context = AlContext.appContext();
        // Without an application context, channelId stays "".
        if (context == null) {
            return;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Numeric meta-data comes back as an Integer or Float, so String.valueOf turns it into
            // text.
            Object value = info.metaData == null ? null : info.metaData.get(META_KEY);
            channelId = value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.e(e, "read channel id failed: %s", e.getMessage());
        }
    }

    public String getChannelId() {
        return channelId;
    }
}
