/*
 * Covers two parts of the web view. buildJsCall turns a function name and its arguments into
 * JavaScript call text. AlWebClient, built from the view, passes navigations to the interceptors
 * and main-frame errors to the error callback that loadUrl registered on that view.
 */
package com.mivaria.operate.support.component.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlWebViewTest {

    @Test
    public void jsArgumentsAreQuotedUnlessTheyAreLiterals() throws Exception {
        // Strings are quoted with inner quotes escaped; numbers, booleans, null and a JSONObject
        // are written as literals, all joined by commas with no spaces.
        assertEquals("f(\"a\\\"b\",1,true,null,{\"k\":1})",
                AlWebView.buildJsCall("f", "a\"b", 1, true, null, new JSONObject("{\"k\":1}")));
        // With no arguments the call has empty parentheses, and a dotted name is kept as it is.
        assertEquals("fabJsApi.onRecharge()", AlWebView.buildJsCall("fabJsApi.onRecharge"));
    }

    @Test
    public void clientRunsInterceptorsAndReportsMainFrameErrors() {
        // Set before the view is built and before ids are resolved through Res.
        AlContext.appContext = RuntimeEnvironment.getApplication();
        AlWebView view = new AlWebView(RuntimeEnvironment.getApplication());
        WebView inner = view.findViewById(Res.id("thee_native_webview"));
        final List<String> seen = new ArrayList<>();
        UrlInterceptor pay = new UrlInterceptor() {
            @Override public boolean test(String url) { return url.contains("/pay/"); }
            @Override public boolean intercept(WebView v, String url) { seen.add("intercept " + url); return true; }
        };
        // Registers an error callback and one interceptor; the loaded URL is kept as the entry
        // URL.
        view.loadUrl("http://127.0.0.1/index.html", (url, description) -> seen.add("error " + url + " " + description),
                new UrlInterceptor[]{pay});
        assertEquals("http://127.0.0.1/index.html", view.getEntryUrl());

        AlWebClient client = new AlWebClient(RuntimeEnvironment.getApplication(), view);
        // A URL that the interceptor's test accepts goes to intercept, whose true return makes the
        // client override loading; other URLs return false.
        assertTrue(client.shouldOverrideUrlLoading(inner, "http://127.0.0.1/pay/1"));
        assertFalse(client.shouldOverrideUrlLoading(inner, "http://127.0.0.1/other"));
        // Error code -2 on the entry URL reaches the callback with that URL and its description.
        client.onReceivedError(inner, -2, "host lookup", "http://127.0.0.1/index.html");
        assertEquals("intercept http://127.0.0.1/pay/1", seen.get(0));
        assertEquals("error http://127.0.0.1/index.html host lookup", seen.get(1));
    }
}
