/*
 * Shows a web page inside a dialog. setupMessage creates the navigation bar for the chosen mode,
 * then installs a web client that rebinds the back and close buttons after every finished page,
 * and loads the url with this dialog as its error handler. When loading fails, onUrlError hides
 * the web view behind an error view inflated once from a stub: tapping its container reloads the
 * page and tapping its header opens system settings. The fields navigation, webView and errorView
 * are shared by these callbacks, and the native web view is destroyed once the dialog leaves its
 * window.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebClient;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.component.webview.UrlErrorHandler;
import com.mivaria.operate.support.component.webview.UrlInterceptor;

/**
 * Web页面的弹Dialog
 */
public class HtmlDialog extends AbsDialog implements UrlErrorHandler {

    /**
     * Expected to be one of the Navigation constants; any value other than INSIDE (1) or OUTSIDE
     * (0) takes the default branch of createNavigation and behaves as NONE.
     */
    public final int navigationMode;
    public final String url;

    public Navigation navigation;
    public AlWebView webView;
    /**
     * Stays null until the first onUrlError inflates the error stub; later errors reuse the same
     * view.
     */
    public View errorView;

    /**
     * 构造HtmlDialog
     *
     * @param context        context
     * @param url            展示的Url
     * @param navigationMode {@link Navigation#NAVIGATION_OUTSIDE,@link Navigation#NAVIGATION_INSIDE,@link Navigation#NAVIGATION_NONE}
     * @param builder        {@link AbsDialog.Builder}
     */
    public HtmlDialog(Activity context,
                      String url,
                      int navigationMode,
                      AbsDialog.Builder builder) {
        super(context, builder);
        this.url = url;
        this.navigationMode = navigationMode;
        // Makes getOwnerActivity return this activity, which NotchScreenCompat.supportDialog reads
        // to decide portrait or landscape.
        this.setOwnerActivity(context);
    }

    @Override
    public void setupContent() {
        applyWidth();
    }

    @Override
    public void setupMessage() {
        ActivityExt.enableHddAccelerate(getWindow());
        // Created before the client is installed, because onPageFinished and installBackAction
        // dereference navigation.
        navigation = createNavigation();
        webView = findViewById(Res.id("thee_webview_parent"));
        webView.setWebViewClient(new AlWebClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When the web view reports history for this url, back walks the web history and
                // close, now made visible, dismisses the dialog; otherwise back closes the dialog.
                // The else branch only rebinds back, so a close button shown earlier stays
                // visible.
                if (webView.allowGoBack(url)) {
                    navigation.backAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).closeAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDialog();
                        }
                    });
                } else {
                    installBackAction();
                }
                super.onPageFinished(view, url);
            }
        });
        // Passing this as the handler routes load failures to onUrlError.
        webView.loadUrl(url, this, getInterceptors());
    }

    /**
     * Subclasses override this to supply interceptors; the empty array means none are used.
     */
    public UrlInterceptor[] getInterceptors() {
        return new UrlInterceptor[0];
    }

    public final Navigation createNavigation() {
        int useInnerNav;
        switch (navigationMode) {
            case Navigation.NAVIGATION_NONE:
            default:
                // NONE and unknown modes put the title on the dialog itself; titleRes is applied
                // after title, so it wins when both are set. The returned Dummy ignores every
                // back, close and title call.
                if (builder.title != null) {
                    setTitle(builder.title);
                }
                if (builder.titleRes > 0) {
                    setTitle(builder.titleRes);
                }
                return new Navigation.Dummy(getContext());
            case Navigation.NAVIGATION_INSIDE:
                useInnerNav = 1;
                break;
            case Navigation.NAVIGATION_OUTSIDE:
                useInnerNav = 0;
        }
        int stubId;
        // Inside mode inflates the stub that places the bar over the content, outside mode the
        // other stub.
        if (useInnerNav != 0) {
            stubId = Res.id("thee_webview_stub_inside_nav");
        } else {
            stubId = Res.id("thee_webview_stub_outside_nav");
        }
        ViewStub viewStub = findViewById(stubId);
        viewStub.inflate();
        // Navigation's constructor searches the given view for thee_navigation_bar, and
        // View.findViewById also matches the view itself, so passing the bar works.
        Navigation nav = new Navigation(findViewById(Res.id("thee_navigation_bar")));
        // Only outside mode writes the builder title into the bar; inside mode leaves it unset.
        if (useInnerNav == 0) {
            if (builder.title != null) {
                nav.title(builder.title);
            }
            if (builder.titleRes > 0) {
                nav.title(builder.titleRes);
            }
        }
        return nav;
    }

    /**
     * Used when the page has no history and after an error, so back always leaves the dialog.
     */
    public final void installBackAction() {
        navigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    public void closeDialog() {
        this.dismiss();
    }

    /**
     * Expects errorView to be inflated already, which holds because only the error view's click
     * listener calls this.
     */
    public void reloadPage() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        webView.reloadUrl(url);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // AlWebView wraps the platform WebView, so the inner view is looked up by id and destroyed
        // after detaching.
        WebView webview = webView.findViewById(Res.id("thee_native_webview"));
        if (webview != null) {
            webview.destroy();
        }
    }

    @Override
    public void onUrlError(String url, String error) {
        // A ViewStub can inflate only once, so the inflated view is kept and reused.
        if (errorView == null) {
            ViewStub errorStub = findViewById(Res.id("thee_webview_stub_error_view"));
            errorView = errorStub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // The web view is hidden now, so back must close the dialog instead of walking history.
        installBackAction();
        // setOnClickListener replaces the previous listener, so repeated errors do not stack
        // handlers.
        errorView.findViewById(Res.id("thee_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlDialog.this.reloadPage();
            }
        });
        errorView.findViewById(Res.id("thee_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                });
    }

    public void addJsInterface(Object jsInterface, String name) {
        // Looks the view up again instead of reading the field, so this works without setupMessage
        // having assigned webView.
        webView = findViewById(Res.id("thee_webview_parent"));
        webView.addJsInterface(jsInterface, name);
    }

}
