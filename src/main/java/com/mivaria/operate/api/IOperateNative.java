/*
 * Declares a string-to-string call that WebView JavaScript can reach through JavascriptInterface.
 */
package com.mivaria.operate.api;

import android.webkit.JavascriptInterface;

public interface IOperateNative {
    String EXPOSED_NAME = "gameToolNativeApi";

    String name();

    @JavascriptInterface
    String invoke(String args);
}
