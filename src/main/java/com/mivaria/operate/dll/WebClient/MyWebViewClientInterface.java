package com.mivaria.operate.dll.WebClient;

import android.webkit.JavascriptInterface;

/**
 * Exposed to page JavaScript; the page calls changespped by exactly this name.
 */
public interface MyWebViewClientInterface {

    @JavascriptInterface
    void changespped(double speed);
}
