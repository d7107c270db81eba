/*
 * Callback that takes a URL and a text description of its error.
 */
package com.mivaria.operate.support.component.webview;

public interface UrlErrorHandler {

    void onUrlError(String url, String description);
}
