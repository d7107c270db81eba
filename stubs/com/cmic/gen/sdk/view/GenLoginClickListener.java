/*
 * STAND-IN for the China Mobile one-key sign-in SDK's login-button callback (the carrier SDK can't be had here).
 * Not the vendor's code: only the two methods the project's code implements.
 */
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenLoginClickListener {
    void onLoginClickStart(Context context, JSONObject result);

    void onLoginClickComplete(Context context, JSONObject result);
}
