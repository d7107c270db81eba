/*
 * Full-screen web page for the customer case without is54Kf. It exposes two JS bridges:
 * basicNativeApi, whose dismiss closes the page, and feedbackNativeApi, which closes it or sets
 * the navigation title. Orientation comes from the cached customer model, which must be loaded.
 */
package com.mivaria.operate.extension.ics;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.web.BasicJsInterface;

public class FeedbackFragment extends HtmlFullScreenFragment {

    @Override
    public boolean shouldForceNotch() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.addJsInterface(new BasicJsInterface(getActivity(), webView) {
            @JavascriptInterface
            @Override
            public void dismiss() {
                // Bridge methods are not called on the main thread, so the work is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        FeedbackFragment.this.finishActivity();
                    }
                });
            }
        }, "basicNativeApi");

        webView.addJsInterface(new FeedbackJsInterface(), "feedbackNativeApi");

        if ("port".equals(CustomerProvider.getInstance().getModel().orientation)) {
            setOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Created only by the enclosing fragment through its private constructor.
     */
    public class FeedbackJsInterface {

        private FeedbackJsInterface() {
            super();
        }

        @JavascriptInterface
        public void closeWindow() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FeedbackFragment.this.finishActivity();
                }
            });
        }

        @JavascriptInterface
        public void refreshNavigation(final String title) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Sets the navigation bar title to the string the page passed in.
                    navigation.title(title);
                }
            });
        }
    }
}
