package com.mivaria.operate.support.component.webview;

import android.webkit.WebView;

import com.mivaria.operate.support.Prediction;

public interface UrlInterceptor extends Prediction<String> {

    /**
     * Decides from the url alone whether this interceptor applies. intercept also gets the
     * WebView.
     */
    @Override
    boolean test(String url);

    /**
     * 此处拦截url或者其他处理
     *
     * @param view 当前 webview
     * @param url  当前 url
     */
    boolean intercept(WebView view, String url);
}
