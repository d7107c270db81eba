/*
 * STAND-IN for the China Mobile one-key sign-in SDK's "auth page opened" callback (the carrier SDK can't be had here).
 * Not the vendor's code: only the one method the project's code implements.
 */
package com.cmic.gen.sdk.view;

import org.json.JSONObject;

public interface GenLoginPageInListener {
    void onLoginPageInComplete(String resultCode, JSONObject result);
}
