/*
 * Decides how each navigation in the wrapped AlWebView is handled and reports page state back to
 * that container. Interceptors are asked first, in array order. Web-like schemes then load in the
 * WebView, and any other scheme goes to an ACTION_VIEW intent. Page start and finish show and hide
 * the indicator. A main-frame error is logged, reported to domain recovery, hides the indicator
 * and is then passed to the container's error handler if one is set.
 */
package com.mivaria.operate.support.component.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.NetworkContext;

/**
 * WebViewClient for an AlWebView: runs the container's interceptors, hands non-web schemes to
 * other apps, drives the progress indicator, and reports main-frame load errors to domain
 * recovery and to the container's UrlErrorHandler.
 */
public class AlWebClient extends WebViewClient {

    public final Context context;
    public final AlWebView alWebView;

    public AlWebClient(Context context, AlWebView alWebView) {
        this.context = context;
        this.alWebView = alWebView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL is claimed only when both test and intercept return true, and the first
        // interceptor that claims it ends the loop.
        for (UrlInterceptor interceptor : alWebView.interceptors) {
            if (interceptor.test(url) && interceptor.intercept(view, url)) {
                return true;
            }
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Returning false lets the WebView load the URL itself, and a URL without a scheme is
        // treated the same way.
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme)) {
            return false;
        }
        // Other schemes (weixin://, alipays://, tel: ...) belong to other apps.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The method returns true whether or not an app opens the intent, so the WebView never
        // tries to load that scheme; a missing app is only logged.
        if (!ActivityExt.start(context, intent)) {
            AlLog.w("[WebView] no app for url: %s", url);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Newer WebViews call this overload, and it forwards the URL string so both paths follow
        // the same rules.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Progress starts at 0 so the indicator appears at once; the chrome client's later
        // progress values move it on.
        alWebView.updateProgress(0);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        alWebView.hideProgress();
    }

    /**
     * Called for main-frame errors only (the newer overload forwards those here).
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        AlLog.w("[WebView] error %s(%s) on %s", errorCode, description, failingUrl);
        // Reporting the failing URL with its error code lets domain recovery pick a fallback for
        // later lookups.
        NetworkContext.recovery().reportWebView(failingUrl, errorCode);
        alWebView.hideProgress();
        if (alWebView.errorHandler != null) {
            alWebView.errorHandler.onUrlError(failingUrl, description);
        }
    }
}
