/*
 * Stores the last successful payment's channel id under one preference key: ApiRecharge.finish
 * writes it, and the payment page reads it, empty before any save.
 */
package com.mivaria.operate.recharge;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.SdkPreference;

public class PayPref {

  public static final String LATEST_CHANNEL_KEY = "PayPref.KEY_LATEST_CHANNEL";

  public static String getLatestChannel() {
    return SdkPreference.get(LATEST_CHANNEL_KEY, "");
  }

  public static void saveLatestChannel(String value) {
    AlLog.v("--- save channel: %s", value);
    SdkPreference.set(LATEST_CHANNEL_KEY, value);
  }
}
