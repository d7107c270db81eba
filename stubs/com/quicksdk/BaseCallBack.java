/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the callback an extra function
 * answers through.
 */
package com.quicksdk;

import org.json.JSONObject;

public interface BaseCallBack {

    void onSuccess(JSONObject result);
}
