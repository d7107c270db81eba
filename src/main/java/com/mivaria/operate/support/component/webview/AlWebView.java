package com.mivaria.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivaria.operate.component.web.StorageJsInterface;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.progress.CircleProgressController;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.UserAgent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web container used in layouts by its full class name. It holds the native WebView (id
 * thee_native_webview) and a progress indicator, keeps the entry URL of the current page, the
 * interceptors and the error handler that its AlWebClient consults, and calls page script.
 */
public class AlWebView extends FrameLayout {

    /** A thin horizontal bar (id thee_smooth_progress_bar) at the top. */
    public static final int PROGRESS_SMOOTH = 0;
    /** A spinning circle in the middle, for pages on a transparent background. */
    public static final int PROGRESS_CIRCLE = 1;

    public WebView webView;
    public ProgressBar progressBar;
    public ImageView circleView;
    public int progressStyle = PROGRESS_SMOOTH;
    /** False hides the indicator until the next setProgressVisible(true). */
    public boolean progressVisible = true;
    public String entryUrl = "";
    public UrlErrorHandler errorHandler;
    public UrlInterceptor[] interceptors = new UrlInterceptor[0];

    public AlWebView(Context context) {
        super(context);
        init(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        webView = new WebView(context);
        webView.setId(Res.id("thee_native_webview"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Set before any load, so the first request already carries the SDK's agent parts.
        settings.setUserAgentString(applyUserAgents(settings.getUserAgentString()));
        webView.setDownloadListener(new WebkitDownloader());
        // Both clients hold this container. Replacing the client through setWebViewClient also
        // drops the interceptors, the recovery reports, the error handling and the page-start
        // progress reset.
        webView.setWebViewClient(new AlWebClient(context, this));
        webView.setWebChromeClient(new BaseWebChromeClient(this));
        webView.addJavascriptInterface(new StorageJsInterface(), StorageJsInterface.exposedName);
        // The WebView is added first, so the bar and the circle, added after it, draw on top of
        // the page.
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(Res.id("thee_smooth_progress_bar"));
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        // The bar is 2 dp high and pinned to the top edge.
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Res.dip2px(2), Gravity.TOP));

        circleView = new ImageView(context);
        circleView.setVisibility(View.GONE);
        int size = Res.dip2px(32);
        addView(circleView, new LayoutParams(size, size, Gravity.CENTER));
    }

    /**
     * The SDK's User-Agent parts go around the WebView's own agent, as for HTTP requests.
     */
    static String applyUserAgents(String base) {
        if (AlContext.options == null || AlContext.options.userAgents == null) {
            return base;
        }
        for (UserAgent ua : AlContext.options.userAgents) {
            // Each HEAD part goes in front of everything so far, so later HEAD parts end up
            // further left. For example, base "W" with HEAD "A", tail "B", then HEAD "C" gives "C
            // A W B".
            base = ua.position == UserAgent.HEAD ? ua.text + " " + base : base + " " + ua.text;
        }
        return base;
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    public void setProgressVisible(boolean visible) {
        this.progressVisible = visible;
        if (!visible) {
            hideProgress();
        }
    }

    /**
     * Shows the indicator of the chosen style at the given percent; 100 hides it.
     */
    public void updateProgress(int percent) {
        // While progressVisible is false, every update hides the indicator, whatever the percent.
        if (!progressVisible || percent >= 100) {
            hideProgress();
            return;
        }
        if (progressStyle == PROGRESS_CIRCLE) {
            progressBar.setVisibility(View.GONE);
            if (circleView.getVisibility() != View.VISIBLE) {
                // The drawable is installed only when the circle becomes visible, so repeated
                // progress ticks keep one spin running instead of restarting it.
                circleView.setVisibility(View.VISIBLE);
                CircleProgressController.apply(circleView, Res.getColor(Res.color("thee_color_progress")), 0);
            }
        } else {
            circleView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(percent);
        }
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        // The drawable is dropped on hide, so the next show installs a new running one.
        if (circleView.getVisibility() != View.GONE) {
            circleView.setVisibility(View.GONE);
            circleView.setImageDrawable(null);
        }
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /**
     * Opens the entry page. The URL goes through domain recovery first, so a broken domain is
     * replaced by its working fallback; getEntryUrl returns the URL actually loaded.
     */
    public void loadUrl(String url, UrlErrorHandler errorHandler, UrlInterceptor[] interceptors) {
        this.errorHandler = errorHandler;
        // A null array becomes an empty one, because AlWebClient loops over interceptors without a
        // null check.
        this.interceptors = interceptors == null ? new UrlInterceptor[0] : interceptors;
        reloadUrl(url);
    }

    /**
     * Loads the URL as a new entry page, keeping the handler and interceptors.
     */
    public void reloadUrl(String url) {
        // entryUrl may differ from url. getEntryUrl and allowGoBack both use this looked-up value.
        entryUrl = NetworkContext.recovery().lookup(url);
        // Shows the indicator before the load begins. onPageStarted resets it to 0 again.
        updateProgress(0);
        webView.loadUrl(entryUrl);
    }

    /**
     * Loads a URL in the current page without making it the entry page.
     */
    public void loadUrl(String url) {
        // No recovery lookup here, and entryUrl stays as it was.
        webView.loadUrl(url);
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Back steps through history only when there is history and the page is not the entry page.
     */
    public boolean allowGoBack(String url) {
        // At the entry page this is false even when the WebView still holds earlier history, so
        // back does not step past the entry page.
        return webView.canGoBack() && !TextUtils.equals(url, entryUrl);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object jsInterface, String name) {
        webView.addJavascriptInterface(jsInterface, name);
    }

    /**
     * Calls method(args...) in the page. Strings (and any other object) are passed as quoted JS
     * strings, so JSON text arrives as a string for the page to parse; numbers, booleans and
     * null as themselves; JSONObject and JSONArray as literals. Safe to call from any thread.
     */
    public void invokeJsMethod(String method, Object... args) {
        if (TextUtils.isEmpty(method)) {
            return;
        }
        final String script = buildJsCall(method, args);
        AlLog.v("[WebView] invoke js: %s", script);
        // The WebView is driven on the main thread, so calls from other threads are posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluate(script);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    evaluate(script);
                }
            });
        }
    }

    public static String buildJsCall(String method, Object... args) {
        // Example: buildJsCall("show", "a\"b", 2, true, null) gives show("a\"b",2,true,null).
        StringBuilder js = new StringBuilder(method).append('(');
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    js.append(',');
                }
                Object arg = args[i];
                if (arg == null || arg instanceof Number || arg instanceof Boolean
                        || arg instanceof JSONObject || arg instanceof JSONArray) {
                    // JSONObject and JSONArray print as their JSON text, and null prints as null.
                    js.append(arg);
                } else {
                    // Quoting escapes quotes, backslashes and control characters, so the text
                    // arrives as one JS string.
                    js.append(JSONObject.quote(String.valueOf(arg)));
                }
            }
        }
        return js.append(')').toString();
    }

    private void evaluate(String script) {
        // evaluateJavascript exists from KitKat. Older WebViews run the script as a javascript:
        // URL. No result is read either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Makes the container and the page background transparent.
     */
    public void setTranslate() {
        setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Lets page media (e.g. video) start without a user gesture.
     */
    public void setMediaPlaybackRequiresUserGesture() {
        // The setting exists from SDK 17. Older releases keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Every detach stops loading and pauses the WebView. It stays paused after reattaching
        // until onResume is called.
        destruct();
    }

    /**
     * Stops the page once the view leaves its window. Subclasses whose view is shown again
     * later override this.
     */
    public void destruct() {
        webView.stopLoading();
        webView.onPause();
    }

    /**
     * Chrome client that drives the container's progress indicator. Subclasses add file choosing.
     */
    public static class BaseWebChromeClient extends WebChromeClient {

        public final AlWebView alWebView;

        public BaseWebChromeClient(AlWebView alWebView) {
            this.alWebView = alWebView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Reaching 100 hides the indicator through updateProgress.
            alWebView.updateProgress(newProgress);
        }

        /**
         * File chooser of old WebViews (before Lollipop), which call it by name. Without a
         * chooser the request is answered empty.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            uploadFile.onReceiveValue(null);
        }
    }
}
