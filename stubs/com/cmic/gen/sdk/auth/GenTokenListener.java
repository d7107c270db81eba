/*
 * STAND-IN for the China Mobile one-key sign-in SDK's token callback (the carrier SDK can't be had here).
 * Not the vendor's code: only the one method the project's code implements.
 */
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int requestCode, JSONObject result);
}
