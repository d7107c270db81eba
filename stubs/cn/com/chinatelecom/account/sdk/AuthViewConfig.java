/*
 * STAND-IN for the China Telecom one-key sign-in SDK's auth-page view settings (the carrier SDK can't be had here).
 * Not the vendor's code: it keeps what it is given (logo, privacy text, web page title views, clickable views and
 * their listener); the stand-in shows no auth page.
 */
package cn.com.chinatelecom.account.sdk;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder setters keep values unchecked and build() copies them into final fields;
 * setViewClickListener copies the caller's id list, though the built config shares that copy with
 * the builder. Unset values stay 0, false or null, and the id list starts empty.
 */
public class AuthViewConfig {
    public final int logoViewId;
    public final int logoRes;
    public final int logoWidth;
    public final int logoHeight;
    public final boolean logoHidden;
    public final int logoOffsetY;
    public final int privacyTextViewId;
    public final CharSequence privacyText;
    public final int webviewNavLayoutId;
    public final int webviewTitleId;
    public final List<Integer> clickableViewIds;
    public final OnViewClickListener viewClickListener;

    AuthViewConfig(Builder b) {
        logoViewId = b.logoViewId;
        logoRes = b.logoRes;
        logoWidth = b.logoWidth;
        logoHeight = b.logoHeight;
        logoHidden = b.logoHidden;
        logoOffsetY = b.logoOffsetY;
        privacyTextViewId = b.privacyTextViewId;
        privacyText = b.privacyText;
        webviewNavLayoutId = b.webviewNavLayoutId;
        webviewTitleId = b.webviewTitleId;
        clickableViewIds = b.clickableViewIds;
        viewClickListener = b.viewClickListener;
    }

    public static class Builder {
        int logoViewId;
        int logoRes;
        int logoWidth;
        int logoHeight;
        boolean logoHidden;
        int logoOffsetY;
        int privacyTextViewId;
        CharSequence privacyText;
        int webviewNavLayoutId;
        int webviewTitleId;
        List<Integer> clickableViewIds = new ArrayList<>();
        OnViewClickListener viewClickListener;

        public Builder setLogoView(int viewId, int res, int width, int height, boolean hidden, int offsetY) {
            logoViewId = viewId;
            logoRes = res;
            logoWidth = width;
            logoHeight = height;
            logoHidden = hidden;
            logoOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyTextView(int viewId, CharSequence text) {
            privacyTextViewId = viewId;
            privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleId) {
            webviewNavLayoutId = navLayoutId;
            webviewTitleId = titleId;
            return this;
        }

        public Builder setViewClickListener(List<Integer> viewIds, OnViewClickListener listener) {
            clickableViewIds = new ArrayList<>(viewIds);
            viewClickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return new AuthViewConfig(this);
        }
    }
}
