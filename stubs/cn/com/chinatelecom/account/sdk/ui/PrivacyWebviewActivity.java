/*
 * STAND-IN for the China Telecom one-key sign-in SDK's privacy-terms page (the carrier SDK can't be had here).
 * Not the vendor's code: a plain activity that shows the page named by the "privacyProtocolUrl" extra in a
 * WebView, titled with "privacyProtocolTitle". It must be declared in the manifest to be started.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("privacyProtocolTitle");
        if (title != null) {
            setTitle(title);
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("privacyProtocolUrl");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
