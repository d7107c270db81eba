/*
 * Shows an HTML page full screen inside OperateActivity, with the page's options read from a JSON
 * object by openFragment. onViewCreated registers the fragment as an observer of OperateProvider,
 * where any notification closes it. It also routes the web view's back key through onBackPressed,
 * which lets the page's script handle "e_back_pressed" first. It exposes jsInterface to the page
 * as "basicNativeApi" and starts a KeyboardMonitor, whose events either push the web view up or go
 * to the page's script. onActivityFinish undoes the observer and the monitor.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * General Fragment to display general html page
 */
public class GeneralHtmlFragment extends HtmlFullScreenFragment implements Observer {

    /**
     * Created in onViewCreated and null before that, which is why onBackPressed checks it before
     * use.
     */
    public BasicJsInterface jsInterface;

    /**
     * Only created when the activity and its window exist; released and set to null in
     * onActivityFinish.
     */
    public KeyboardMonitor keyboardMonitor;

    @Override
    public int getLayoutId() {
        return Res.layout("thee_ope_component_general_html_fragment");
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        // Calls onWindowFocusChanged(true) directly on the provider's activity as this fragment's
        // activity finishes.
        OperateProvider.getInstance().getActivity().onWindowFocusChanged(true);
        if (keyboardMonitor != null) {
            // release removes the layout listener and, if the keyboard was last reported shown,
            // sends a final hidden event, which in useKeyboard mode resets the bottom margin to 0.
            keyboardMonitor.release();
            keyboardMonitor = null;
        }
        // Pairs with the addObserver in onViewCreated, so a closed fragment no longer reacts to
        // provider notifications.
        OperateProvider.getInstance().removeObserver(this);
    }

    /**
     * Example: {"url":"u","orientation":"landscape","navigation":"inside","progress":"circle"}
     * gives SCREEN_ORIENTATION_LANDSCAPE, navigation 1 and progress 1.
     */
    public static void openFragment(Activity activity, JSONObject jsonObject) {
        AlLog.v("[FAB] open general html fragment: %s", jsonObject);
        String title = jsonObject.optString("title", "");
        String url = jsonObject.optString("url");
        String orientationName = jsonObject.optString("orientation");
        // Any orientation other than "landscape" or "portrait", including a missing key, keeps the
        // orientation from the global options.
        int orientation = TheeOperate.getOptions().getOrientation();
        if ("landscape".equals(orientationName)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if ("portrait".equals(orientationName)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        String navigationName = jsonObject.optString("navigation", "none");

        // 1: inside, 0: outside, 2: none
        int navigationPos = 2;
        if ("inside".equals(navigationName)) {
            navigationPos = 1;
        } else if ("outside".equals(navigationName)) {
            navigationPos = 0;
        }
        // A missing key reads as "", so it selects the horizontal bar (0); only an explicit "none"
        // gives 2.
        String progressName = jsonObject.optString("progress");
        // 1: circle, 0: horizontal, 2: none
        int progressBar = 2;
        if ("circle".equals(progressName)) {
            progressBar = 1;
        } else if (!"none".equals(progressName)) {
            progressBar = 0;
        }
        boolean transparent = jsonObject.optBoolean("transparent");
        // A transparent page gets the translucent theme; otherwise the platform's full-screen
        // light theme without a title bar is used.
        int theme = transparent ? Res.style("thee.Operate.Theme.Activity.Translucent") : android.R.style.Theme_Light_NoTitleBar_Fullscreen;
        boolean useTransition = jsonObject.optBoolean("useTransition", true);
        boolean useKeyboard = jsonObject.optBoolean("useKeyboard", false);

        // The builder opens OperateActivity with this class; the useKeyboard value comes back
        // through the arguments in shouldUseKeyboard.
        HtmlFragment.Creator()
                .clazz(GeneralHtmlFragment.class)
                .title(title)
                .url(url)
                .orientation(orientation)
                .navigation(navigationPos)
                .transparent(transparent)
                .theme(theme)
                .useTransition(useTransition)
                .useKeyboard(useKeyboard)
                .progress(progressBar)
                .start(activity, OperateActivity.class);
    }

    @Override
    public boolean shouldForceNotch() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        AlLog.v("[FAB] #### onBackPressed");
        // When the error page is showing, back closes the fragment at once and skips the page's
        // script.
        if (isErrorShown()) {
            closeFragment();
            return true;
        }

        if (jsInterface != null) {
            // True means the page handled back itself; false falls through to the default back
            // handling.
            if (jsInterface.handleEvent("e_back_pressed")) {
                return true;
            } else {
                return super.onBackPressed();
            }
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideVirtualNavigationIfLandscape();
    }

    private void hideVirtualNavigationIfLandscape() {
        TheeOptions options = TheeOperate.getOptions();
        if (options != null && !options.isPortrait()) {
            ActivityExt.hideVirtualNavigation(getActivity());
        }
    }

    @Override
    public void onUrlError(String message, String url) {
        super.onUrlError(message, url);
        // Makes the close button on the error view close the fragment.
        errorView.findViewById(Res.id("thee_webview_error_view_close")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeFragment();
                    }
                }
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        OperateProvider.getInstance().addObserver(this);
        // Reacts to ACTION_DOWN only, so a single back press does not run onBackPressed for both
        // the down and the up event.
        webView.findViewById(Res.id("thee_native_webview")).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return onBackPressed();
                    }
                }
                return false;
            }
        });
        super.onViewCreated(view, savedInstanceState);
        // The page can call dismiss to close the fragment directly.
        jsInterface = new BasicJsInterface(getActivity(), this.webView) {
            @Override
            @JavascriptInterface
            public void dismiss() {
                AlLog.v("[FAB] #### onBackPressed");
                closeFragment();
            }
        };
        webView.addJsInterface(jsInterface, "basicNativeApi");

        boolean useKeyboard = shouldUseKeyboard();
        AlLog.v("[FAB] GeneralHtmlFragment keyboard monitor useKeyboard: %s", useKeyboard);

        if (getActivity() != null && getActivity().getWindow() != null) {
            boolean forcePortrait = isForcePortrait();
            // With forcePortrait the monitor treats the screen as portrait, where it ignores the
            // navigation bar height.
            keyboardMonitor = new KeyboardMonitor(getActivity().getWindow(), forcePortrait);
            AlLog.v("[FAB] GeneralHtmlFragment keyboard monitor id: %s, forcePortrait: %s", keyboardMonitor.hashCode(), forcePortrait);
            keyboardMonitor.setOnChangedListener(new KeyboardMonitor.OnChangedListener() {
                @Override
                public void onKeyboardChanged(boolean isShown, int height) {

                    boolean isEventRegistered = jsInterface.isEventRegistered("e_keyboard_changed");
                    AlLog.v("[FAB] ## GeneralHtmlFragment use keyboard: %s, %s, %s",
                            isShown, height, isEventRegistered);

                    // In useKeyboard mode the layout itself is resized; otherwise the change is
                    // forwarded only if the page registered "e_keyboard_changed".
                    if (useKeyboard) {
                        setBottomMargin(isShown, height);
                    } else {
                        if (isEventRegistered) {
                            jsInterface.onKeyboardChanged(isShown, height);
                        }
                    }
                }
            });
        }

        // Runs again after every layout pass, so in landscape the virtual navigation is hidden
        // again whenever layout changes, not only on resume.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        hideVirtualNavigationIfLandscape();
                    }
                }
        );
    }

    /**
     * Reads back the useKeyboard flag stored by the builder; without arguments it is false.
     */
    public boolean shouldUseKeyboard() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            boolean shouldUseKeyboard = arguments.getBoolean("HtmlFragment.KEY_USE_KEYBOARD", false);
            AlLog.v("[FAB] GeneralHtmlFragment use keyboard: %s", shouldUseKeyboard);
            return shouldUseKeyboard;
        }
        return false;
    }

    /**
     * Arguments of SCREEN_ORIENTATION_PORTRAIT or SENSOR_PORTRAIT force portrait; anything else,
     * including the -1 default, defers to the global options.
     */
    public boolean isForcePortrait() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            int screenOrientation = arguments.getInt("AbsActivity.KEY_SCREEN_ORIENTATION", -1);
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                AlLog.v("[FAB] GeneralHtmlFragment activity orientation: %s", screenOrientation);
                return true;
            }
        }
        return TheeOperate.getOptions().isPortrait();
    }

    /**
     * The cast requires the parent to sit in a LinearLayout. Example: shown with height 800 sets
     * bottomMargin to 800, and hidden sets it to 0, so the web content ends above the keyboard.
     */
    public final void setBottomMargin(boolean isShown, int height) {
        View mWebViewParent = findView(Res.id("thee_webview_parent"));
        if (mWebViewParent != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mWebViewParent.getLayoutParams();
            int flag = isShown ? height : 0;
            layoutParams.bottomMargin = flag;
            mWebViewParent.setLayoutParams(layoutParams);
        }
    }

    /**
     * Closes on any notification, whatever the observable or argument.
     */
    @Override
    public void update(Observable o, Object arg) {
        closeFragment();
    }
}
