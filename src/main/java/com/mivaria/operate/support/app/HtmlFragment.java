/*
 * Shows a web page as a fragment that can be hosted in an activity or shown as a dialog. Creator
 * writes url, navigation mode, progress style, title, orientation and transparency into an
 * argument bundle. onCreate copies them into fields through isStateValid, initViews builds the
 * navigation bar, web client and file-choosing chrome client, and onViewCreated loads the url and
 * applies the transparent background. onViewCreated, onActivityResult and setLoadListener all use
 * objects created in initViews. Load failures swap the web view for an error view exactly as in
 * the dialog variant, and closeFragment dismisses or goes back depending on how the fragment is
 * shown.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebClient;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.component.webview.FileChooseWebChromeClient;
import com.mivaria.operate.support.component.webview.UrlErrorHandler;
import com.mivaria.operate.support.component.webview.UrlInterceptor;

public class HtmlFragment extends AbsFragment implements UrlErrorHandler {

    public static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";

    /**
     * Read by isStateValid; without it entryUrl becomes the empty string.
     */
    public static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    public static final String KEY_USE_KEYBOARD = "HtmlFragment.KEY_USE_KEYBOARD";
    // 是否使用透明背景色
    public static final String KEY_TRANSPARENT_BG = "HtmlFragment.KEY_TRANSPARENT_BG";

    /**
     * Fed from arguments in isStateValid; defaults are "", style 0 and an opaque background.
     */
    public String entryUrl;
    public AlWebView webView;
    public View errorView;
    public Navigation navigation;
    public int progressStyle;
    public boolean transparentBg;
    /**
     * Kept so onActivityResult can forward file-chooser results to it.
     */
    public FileChooseWebChromeClient chromeClient;

    private Navigation createNavigation() {
        int navigationMode;
        // With arguments present but no navigation key the mode defaults to 0, which is OUTSIDE;
        // only a null bundle gives NONE. For example, a Creator that never calls navigation()
        // produces an outside bar.
        if (getArguments() != null) {
            navigationMode = getArguments().getInt(KEY_NAVIGATION, 0);
        } else {
            navigationMode = Navigation.NAVIGATION_NONE;
        }
        // Modes 0 and 1 inflate a bar from a stub; every other value, including NONE (2), gets a
        // Dummy whose actions do nothing.
        if (navigationMode == 0 || navigationMode == 1) {
            ViewStub viewStub;
            if (navigationMode == 1) {
                viewStub = findView(Res.id("thee_webview_stub_inside_nav"));
            } else {
                viewStub = findView(Res.id("thee_webview_stub_outside_nav"));
            }
            viewStub.inflate();
            // rootView contains the inflated bar, and the constructor finds it by id.
            Navigation nav = new Navigation(rootView);
            String title = resolveTitle();
            // As in the dialog, only outside mode shows the title, and only when it is non-empty.
            if (navigationMode == 0 && !TextUtils.isEmpty(title)) {
                nav.title(title);
            }
            return nav;
        }
        return new Navigation.Dummy(getContext());
    }

    /**
     * Static entry point that the anonymous web clients call to reach the private
     * installBackAction.
     */
    public static void bindBackAction(HtmlFragment fragment) {
        fragment.installBackAction();
    }

    private void installBackAction() {
        navigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return Res.layout("thee_ope_support_fragment_html");
    }

    @Override
    public boolean isStateValid() {
        // Always returns true; its real work is copying arguments into fields, and onCreate calls
        // it so they are ready before initViews.
        Bundle data = getArguments();
        if (data != null) {
            // This literal, including its lowercase k, must match the key written by
            // Creator.progress or the style falls back to 0.
            progressStyle = data.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            entryUrl = data.getString(KEY_ENTRY_URL, "");
            transparentBg = data.getBoolean(KEY_TRANSPARENT_BG, false);
        }
        return true;
    }

    @Override
    public void initViews() {
        // Created before the client is installed because onPageFinished dereferences navigation.
        navigation = createNavigation();
        webView = findView(Res.id("thee_webview_parent"));
        webView.setProgressStyle(progressStyle);
        webView.setWebViewClient(new AlWebClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // History gives back plus a visible close button; no history makes back close the
                // fragment.
                if (webView.allowGoBack(url)) {
                    navigation.backAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.goBack();
                        }
                    }).closeAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeFragment();
                        }
                    });
                } else {
                    bindBackAction(HtmlFragment.this);
                }
                super.onPageFinished(view, url);
            }
        });
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    public final boolean isErrorShown() {
        // The container lives inside the error layout, so this is false when the view is not
        // found.
        View errorView = findView(Res.id("thee_webview_error_view_container"));
        return errorView != null && errorView.getVisibility() == View.VISIBLE;
    }

    /**
     * Subclasses override this to add interceptors; the default uses none.
     */
    public UrlInterceptor[] getInterceptors() {
        return new UrlInterceptor[0];
    }

    public void closeFragment() {
        // A non-null dialog means the fragment was shown through Creator.show, so it is dismissed;
        // otherwise goBack is used.
        if (this.getDialog() != null) {
            dismiss();
        } else {
            goBack();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AlLog.v("###### onActivityCreated enableHddAccelerate");
        ActivityExt.enableHddAccelerate(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relies on initViews having created chromeClient.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isStateValid();
        // STYLE_NORMAL with the activity theme also styles the dialog when the fragment is shown
        // as one.
        setStyle(STYLE_NORMAL, AlContext.activityTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Back presses and outside touches cannot dismiss it; closing goes through closeFragment.
        dlg.setCancelable(false);
        Window window = dlg.getWindow();
        if (window != null) {
            window.setWindowAnimations(AlContext.options().dialogAnim);
        }
        AlLog.v("###### onCreateDialog enableHddAccelerate");
        ActivityExt.enableHddAccelerate(window);
        return dlg;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is null when no view was ever built, so destroying is skipped.
        if (webView != null) {
            WebView webview = webView.findViewById(Res.id("thee_native_webview"));
            if (webview != null) {
                webview.destroy();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old error view belonged to the destroyed hierarchy; clearing it makes the next error
        // inflate from the new layout's stub.
        errorView = null;
    }

    @Override
    public void onUrlError(String error, String url) {
        if (errorView == null) {
            ViewStub errorStub = findView(Res.id("thee_webview_stub_error_view"));
            errorView = errorStub.inflate();
        }
        // Back is rebound to close the fragment because the hidden web view's history is no longer
        // reachable.
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        installBackAction();
        errorView.findViewById(Res.id("thee_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying reloads entryUrl with the progress shown, not the url that failed.
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                webView.setProgressVisible(true);
                webView.reloadUrl(entryUrl);
            }
        });
        errorView.findViewById(Res.id("thee_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        // Needs webView from initViews; this fragment is passed as the UrlErrorHandler.
        webView.loadUrl(entryUrl, this, this.getInterceptors());
        // 设置背影透明
        if (transparentBg) {
            // The body container is optional, while the native web view is expected to exist.
            ViewGroup container = findView(Res.id("thee_webview_body_container"));
            if (container != null) {
                container.setBackgroundColor(Color.TRANSPARENT);
            }
            WebView nativeWebView = webView.findViewById(Res.id("thee_native_webview"));
            nativeWebView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Replaces the client set in initViews with one that also reports to the callback; it does
     * nothing while webView is still null or the callback is null, so call it after initViews.
     */
    public void setLoadListener(final AlListener<Void> callback) {
        if (this.webView != null && callback != null) {
            this.webView.setWebViewClient(new AlWebClient(getContext(), webView) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Fires with OK at the start of every page load, including later navigations,
                    // not when loading ends.
                    callback.onFinished(AlResult.OK);
                }

                /**
                 * 页面加载完成后调用。
                 */
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (webView.allowGoBack(url)) {
                        navigation.backAction(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webView.goBack();
                            }
                        }).closeAction(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeFragment();
                            }
                        });
                    } else {
                        bindBackAction(HtmlFragment.this);
                    }
                    super.onPageFinished(view, url);
                }
            });
        }
    }

    /**
     * Fluent builder: every setter returns this. args feeds the fragment, while theme,
     * useTransition and the orientation field are read only by start; create, show, add and
     * replace use args alone.
     */
    public static class Creator {

        public Class<? extends HtmlFragment> fragmentClz;
        public final Bundle args = new Bundle();
        public int theme;
        public int orientation;
        public boolean useTransition;

        public Creator() {
            fragmentClz = HtmlFragment.class;
            theme = AlContext.activityTheme();
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            useTransition = true;
        }

        /**
         * Create Fragment.
         *
         * @return create
         */
        public AbsFragment create() {
            // AbsFragment.create receives the shared args bundle.
            return AbsFragment.create(fragmentClz, args);
        }

        /**
         * Show the Fragment as Page.
         *
         * @param context context
         * @param clz     module clz
         */
        public void start(Activity context, Class<? extends AbsActivity> clz) {
            // Hosts the fragment in a new activity of the given class, using this builder's theme,
            // transition and orientation.
            AbsActivity.Launcher(context, clz)
                    .fragment(fragmentClz)
                    .theme(theme)
                    .useTransition(useTransition)
                    .orientation(this.orientation)
                    .args(args)
                    .start();
        }

        /**
         * Show in Dialog.
         *
         * @param activity activity
         */
        public void show(FragmentActivity activity) {
            AbsFragment fragment = create();
            FragmentManager fm = activity.getSupportFragmentManager();
            // The fragment class name is the tag in the fragment manager.
            fragment.show(fm, fragmentClz.getName());
        }

        /**
         * Add Fragment
         *
         * @param activity activity
         */
        public void add(FragmentActivity activity) {
            // Does nothing unless the activity is an AbsActivity, because addFragment belongs to
            // that class.
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = create();
                ((AbsActivity) activity).addFragment(fragment);
            }
        }

        /**
         * Replace Fragment.
         *
         * @param activity       FragmentActivity
         * @param keepBackToPrev passed on to replaceFragment
         */
        public void replace(FragmentActivity activity, boolean keepBackToPrev) {
            // Same rule as add: only an AbsActivity can replace the fragment.
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = create();
                ((AbsActivity) activity).replaceFragment(fragment, keepBackToPrev);
            }
        }

        public Creator clazz(Class<? extends HtmlFragment> clz) {
            this.fragmentClz = clz;
            return this;
        }

        public Creator title(String title) {
            // Both title overloads write the same key, so the last call wins.
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", title);
            return this;
        }

        public Creator title(Integer titleRes) {
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", titleRes);
            return this;
        }

        /**
         * @param resource navigation mode. {@link Navigation#NAVIGATION_OUTSIDE,@link Navigation#NAVIGATION_INSIDE,@link Navigation#NAVIGATION_NONE}
         * @return -
         */
        public Creator navigation(int resource) {
            // Leaving this unset makes createNavigation use OUTSIDE (0).
            args.putInt(KEY_NAVIGATION, resource);
            return this;
        }

        /**
         * @param progress progress style.
         * @return -
         */
        public Creator progress(int progress) {
            args.putInt("HtmlFragment.kEY_PROGRESS_STYLE", progress);
            return this;
        }

        /**
         * @param orientation orientation
         * @return -
         */
        public Creator orientation(int orientation) {
            this.orientation = orientation;
            // NOTE: 同时赋值给args，提供给Activity使用
            args.putInt("AbsActivity.KEY_SCREEN_ORIENTATION", orientation);
            return this;
        }

        /**
         * @param url Url of HTML.
         * @return -
         */
        public Creator url(String url) {
            args.putString(KEY_ENTRY_URL, url);
            return this;
        }

        /**
         * @param userKeyboard whether to use the keyboard
         * @return -
         */
        public Creator useKeyboard(boolean userKeyboard) {
            args.putBoolean(KEY_USE_KEYBOARD, userKeyboard);
            return this;
        }

        /**
         * @param theme theme
         * @return -
         */
        public Creator theme(int theme) {
            // Only start reads this; fragments created through create get their style from
            // AlContext.activityTheme in onCreate.
            this.theme = theme;
            return this;
        }

        public Creator useTransition(boolean use) {
            this.useTransition = use;
            return this;
        }

        /**
         * @param transparent true - background is transparent
         * @return -
         */
        public Creator transparent(boolean transparent) {
            // Read by isStateValid; onViewCreated then clears the container and web view
            // backgrounds.
            args.putBoolean(KEY_TRANSPARENT_BG, transparent);
            return this;
        }
    }

    /**
     * Static factory with the same name as the nested class, so callers can write
     * HtmlFragment.Creator().
     */
    public static Creator Creator() {
        return new Creator();
    }
}
