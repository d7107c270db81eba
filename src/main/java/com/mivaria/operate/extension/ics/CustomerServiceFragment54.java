/*
 * Full-screen web page for the is54Kf customer service case, closed by its page, by back
 * navigation or by any OperateProvider notification. initViews reads the orientation from the
 * cached customer model, so that model must be loaded first. It also adds a JS bridge whose
 * dismiss finishes the activity, wires the back action and binds a global layout listener. Each
 * layout pass fits the container height to the area above a keyboard or virtual keys, and hides
 * virtual navigation outside portrait.
 */
package com.mivaria.operate.extension.ics;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.HtmlFullScreenBackGameFragment;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.Navigation;

import java.util.Observable;
import java.util.Observer;

public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment implements Observer {

    /**
     * Visible frame height at the last adjustment; layout passes that report the same height
     * change nothing.
     */
    public int lastVisibleHeight;
    /**
     * The container's own params, changed in place and applied by requestLayout.
     */
    public FrameLayout.LayoutParams layoutParams;
    public View fragmentContainer;
    public BasicJsInterface jsInterface;

    /**
     * Minus one means not yet resolved; reset on every resume so the height is read again.
     */
    public int cachedNavHeight = -1;

    @Override
    public int getLayoutId() {
        return Res.layout("thee_ope_support_fragment_html");
    }

    @Override
    public void initViews() {
        super.initViews();
        if ("port".equals(CustomerProvider.getInstance().getModel().orientation)) {
            setOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        jsInterface = new BasicJsInterface(getActivity(), webView) {

            @JavascriptInterface
            @Override
            public void dismiss() {
                CustomerServiceFragment54.this.finishActivity();
            }
        };
        webView.addJsInterface(jsInterface, "basicNativeApi");

        View navBar = findView(Res.id("thee_navigation_bar"));
        if (navBar != null) {
            Navigation navigation = new Navigation(navBar);
            navigation.backAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        bindContainer();
        OperateProvider.getInstance().addObserver(this);
    }

    @Override
    public boolean shouldForceNotch() {
        return true;
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();

        OperateProvider.getInstance().removeObserver(this);
    }

    @Override
    public boolean onBackPressed() {
        AlLog.v("[FAB] #### onBackPressed");
        if (isErrorShown()) {
            finishActivity();
            return true;
        }
        if (jsInterface != null) {
            // The web page gets the back event first; only if it does not handle it does the base
            // class act.
            if (jsInterface.handleEvent("e_back_pressed")) {
                return true;
            }
            return super.onBackPressed();
        }
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        cachedNavHeight = -1;
        if (fragmentContainer != null) {
            // Asks for a layout pass so the global layout listener refits the container after
            // resume.
            fragmentContainer.requestLayout();
        }
        super.onResume();
        hideVirtualNavigation();
    }

    public void bindContainer() {

        if (AlChecker.isActivityValid(getActivity())) {
            // The container is looked up in the activity; without it no listener is added and
            // layoutParams stays null.
            fragmentContainer = getActivity().findViewById(Res.id("thee_ope_fragment_container"));
            if (fragmentContainer == null) {
                return;
            }
            fragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    adjustLayoutForKeyboard();
                    hideVirtualNavigation();
                }
            });
            layoutParams = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
        }

    }

    // 计算虚拟按键高度
    public final int getNavigationBarHeight() {
        if (cachedNavHeight == -1) {
            cachedNavHeight = VirtualKey.resolveNavBarHeight(false, getContext());
        }
        return cachedNavHeight;
    }

    /**
     * 调整布局
     */
    public final void adjustLayoutForKeyboard() {
        Rect r = new Rect();
        fragmentContainer.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.bottom - r.top;
        if (visibleHeight != lastVisibleHeight) {
            int rootViewHeight = fragmentContainer.getRootView().getHeight();
            int keyboardHeight = (rootViewHeight - visibleHeight);
            // A drop of more than a quarter of the root height counts as a keyboard. Example: root
            // 2000 and visible 1200 give 800, above 500, so the height becomes 1200. Visible 1900
            // gives 100, so the full height is used, less the virtual key height when a navigation
            // bar background exists. That height is never reserved for requested orientation 0,
            // and for 3 only when the options are portrait.
            if (keyboardHeight > (rootViewHeight / 4)) {
                layoutParams.height = rootViewHeight - keyboardHeight;
            } else {
                if (AlChecker.isActivityValid(getActivity())) {
                    if (getActivity().findViewById(android.R.id.navigationBarBackground) != null
                            && getActivity().getRequestedOrientation() != 0
                            && (getActivity().getRequestedOrientation() != 3
                            || TheeOperate.getOptions().isPortrait())) {
                        // 预留虚拟按键高度
                        layoutParams.height = rootViewHeight - getNavigationBarHeight();
                    } else {
                        layoutParams.height = rootViewHeight;
                    }
                }
            }

            fragmentContainer.requestLayout();
            // Stored after the change, so the layout pass that requestLayout triggers, which fires
            // this listener again, changes nothing.
            lastVisibleHeight = visibleHeight;
        }
    }

    /**
     * 隐藏虚拟按键
     */
    private void hideVirtualNavigation() {
        TheeOptions options = TheeOperate.getOptions();
        if (options != null && !options.isPortrait()) {
            ActivityExt.hideVirtualNavigation(getActivity());
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notice from OperateProvider closes the page; the observer is removed in
        // onActivityFinish.
        finishActivity();
    }
}
