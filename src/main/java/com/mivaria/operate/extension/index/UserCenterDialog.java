/*
 * A full-width web dialog for the user center. setupMessage wires the JavaScript bridges, the
 * loading placeholder animation and back-key interception. show registers the provider observer,
 * activity lifecycle callbacks, a close receiver, the network watcher, a display listener, an
 * optional chat message listener and a keyboard monitor, and dismiss unregisters these. Any login
 * status change from the provider closes the user center. Back presses go to the page while the
 * WebView's entry URL matches the recovered URL and the page is ready; otherwise they cancel the
 * dialog.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.ChatJsInterface;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkContext;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer {

    /**
     * Stays true until the first progress callback, which shows the placeholder exactly once.
     */
    public boolean showProgress = true;
    public BasicJsInterface basicInterface;
    public ChatJsInterface chatInterface;
    /**
     * Set true at the end of setupMessage and false on a load error. canGoBackInPage requires it
     * to be true.
     */
    public boolean pageReady;
    public UserCenterNewHandler.CustomDisplayListener displayListener;
    public Activity activity;
    public BroadcastReceiver receiver;
    public KeyboardMonitor keyboardMonitor;
    /**
     * Stores the keyboard monitor's maximum visible height, saved on pause and handed to the new
     * monitor on resume. It is 0 until a nonzero height has been saved.
     */
    public int displayState;
    public AnimationDrawable loadingAnimation;
    public OnMessageReceiverListener messageListener;

    public UserCenterDialog(Activity activity, String url) {
        super(activity, url, 2, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_uc_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .transition(Res.style("thee.Operate.Anim.New.UserCenterDialog"))
                .theme(Res.style("thee.Operate.UserCenterDialog.Theme"))
                .cancelable(true));
        this.activity = activity;
    }

    @Override
    public void dismiss() {
        if(loadingAnimation != null){
            loadingAnimation.stop();
        }
        OperateProvider.getInstance().removeObserver(this);
        // The lifecycle callback is removed before the monitor is released below, so a later
        // resume cannot build a new monitor for this dismissed dialog.
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycle);
        UserCenterNewHandler.unregisterCloseReceiver(activity, receiver);
        super.dismiss();
        NetworkChange.unregister(activity);
        UserCenterNewHandler.unregisterDisplayListener(activity, displayListener);
        if (messageListener != null) {
            OperateProvider.getInstance().getInstantMessage().removeMessageListener(messageListener);
        }
        // Releases whichever monitor is current, whether it was created by show or by the last
        // resume.
        if (keyboardMonitor != null) {
            keyboardMonitor.release();
        }
        // Both dismiss and the back-key cancel path hide the floating button's user-center source.
        OperateProvider.getInstance().getFabController().hideFrom(FabController.ShowSource.USER_CENTER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            UserCenterNewHandler.applyImmersiveWindow(window);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. It becomes a call to fabJsApi.onBackPressed when the page
        // can take it; otherwise the dialog is cancelled.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (canGoBackInPage()) {
                webView.invokeJsMethod("fabJsApi.onBackPressed");
            } else {
                cancel();
                OperateProvider.getInstance().getFabController().hideFrom(FabController.ShowSource.USER_CENTER);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the WebView's pause state in step with the dialog: it resumes on start and pauses
        // on stop.
        webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();
    }

    /**
     * The empty override skips the base class's detach handling.
     */
    @Override
    public void onDetachedFromWindow() {
    }

    @Override
    public void onUrlError(String description, String failingUrl) {
        super.onUrlError(description, failingUrl);
        // On a load error, the error container is shown and the WebView and placeholder are
        // hidden. pageReady is cleared so that back no longer routes to the page.
        View container = findViewById(Res.id("thee_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        UserCenterNewHandler.setDialogPlaceholderVisibility(this, View.GONE);
        pageReady = false;
        errorView.findViewById(Res.id("thee_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry tap does nothing while the network is invalid. Otherwise it reverses the
                // visibility changes and reloads url.
                if (!AlChecker.isNetworkValid()) {
                    return;
                }
                UserCenterNewHandler.setDialogPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                webView.reloadUrl(url);
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Navigation is hidden on both focus gain and focus loss. The layout step below runs only
        // on a gain while the game is in landscape.
        hideNavigation();
        if (!hasFocus) return;
        if (!TheeOperate.getOptions().isPortrait()) {
            // Posted to the WebView's queue, then the width is set to -1, which is MATCH_PARENT.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    layoutParams.width = -1;
                    webView.setLayoutParams(layoutParams);
                }
            });
            enableTempHardwareLayer();
        }
    }

    @Override
    public void show() {
        super.show();
        UserCenterNewHandler.adjustDialogLayout(this);
        OperateProvider.getInstance().addObserver(this);
        // Unregistering first keeps exactly one registration, even though setupMessage also
        // registers the callback and show may run more than once.
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycle);
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycle);
        receiver = UserCenterNewHandler.registerCloseReceiver(activity, this);
        // Replaces NetworkChange's single static observer, so this dialog receives network names
        // as fabJsApi.networkChange calls until dismiss unregisters.
        NetworkChange.register(activity, new NetworkChange.NetStateChangeObserver() {
            @Override
            public void onNetStateChanged(String netWorkState) {
                if(webView != null) {
                    webView.invokeJsMethod("fabJsApi.networkChange", netWorkState);
                }
            }
        });
        UserCenterNewHandler.adjustNotch(getWindow());
        // On each display change the notch layout is reapplied while the activity is valid, and
        // navigation is hidden again.
        displayListener = new UserCenterNewHandler.CustomDisplayListener() {
            @Override
            public void onDisplayChanged(int displayId) {
                super.onDisplayChanged(displayId);
                if (AlChecker.isActivityValid(activity)) {
                    UserCenterNewHandler.adjustNotch(getWindow());
                }
                hideNavigation();
            }
        };
        UserCenterNewHandler.registerDisplayListener(activity, displayListener);

        // A pending payment-success flag is forwarded as fabJsApi.onRecharge and then reset, so
        // each success is reported once.
        if (webView != null && ApiRecharge.getInstance().isPaySuccess()) {
            webView.invokeJsMethod("fabJsApi.onRecharge");
            ApiRecharge.getInstance().resetPaySuccess();
        }

        // Each pushed message is passed to the chat bridge as JSON. If setupMessage did not create
        // the bridge, messages are dropped.
        if (OperateProvider.getInstance().getConfigModel().chatConfig.isEnabled()) {
            messageListener = new OnMessageReceiverListener() {
                @Override
                public void onMessageReceived(List<PushResult> messages) {
                    if (chatInterface != null) {
                        for (PushResult message : messages) {
                            chatInterface.onMessageReceived(message.toJsonString());
                        }
                    }
                }
            };
            OperateProvider.getInstance().getInstantMessage().addMessageListener(messageListener);
        }
        AlLog.v("[FAB] on Dialog show");
        // init keyboard monitor
        initKeyboardMonitor();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any login status closes the user center through the handler. Only onLogin also calls
        // fabJsApi.onUserChange first.
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            if (webView != null) {
                if (status == UserProvider.LoginStatus.onLogin) {
                    webView.invokeJsMethod("fabJsApi.onUserChange");
                }
            }
            UserCenterNewHandler.dismissUserCenter(activity);
        }
    }

    @Override
    public void setupMessage() {
        super.setupMessage();
        webView.setTranslate();
        basicInterface = new BasicJsInterface(activity, webView);
        webView.addJsInterface(basicInterface, "basicNativeApi");
        // This is the first of the registrations that show balances by unregistering and
        // registering again.
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycle);

        if (OperateProvider.getInstance().getConfigModel().chatConfig.isEnabled()) {
            chatInterface = new ChatJsInterface(webView);
            webView.addJsInterface(chatInterface, "ssbq_chat");
        }

        Window window = getWindow();
        if (window != null) {
            // The fabNativeApi bridge needs the decor view, so it is not added when the dialog has
            // no window.
            webView.addJsInterface(new UserCenterJsInterface(activity, webView, window.getDecorView()), "fabNativeApi");
        }

        // The native bridge is exposed under whatever name its implementation returns.
        IOperateNative operateNative = OperateProvider.getInstance().getDllHelper().newImplNative(webView);
        webView.addJsInterface(operateNative, operateNative.name());

        webView.setWebChromeClient(new AlWebView.BaseWebChromeClient(webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the first progress callback reveals the placeholder; later callbacks change
                // nothing.
                if (showProgress) {
                    UserCenterNewHandler.setDialogPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                    showProgress = false;
                }
            }
        });
        webView.setMediaPlaybackRequiresUserGesture();
        pageReady = true;
        // Dialog consults this listener before onKeyDown. When the page can go back, the press is
        // sent as fabJsApi.onBackKeyEvent and consumed, so onKeyDown only sees back presses the
        // page did not take.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AlLog.v("### intercept back key pressed event");
                    if (canGoBackInPage()) {
                        webView.invokeJsMethod("fabJsApi.onBackKeyEvent");
                        AlLog.v("### consume this event on js/html this time");
                        return true;
                    }
                }
                return false;
            }
        });
        // 添加加载占位图
        ImageView placeholderImage = (ImageView) findViewById(Res.id("thee_ope_id_placeholder_loading_iv"));
        // The placeholder's background is set to the animation-list drawable, which is then cast
        // to AnimationDrawable and started. dismiss stops it.
        placeholderImage.setBackgroundResource(Res.drawable("thee_ope_uc_loading_animation_list"));
        loadingAnimation = (AnimationDrawable) placeholderImage.getBackground();
        loadingAnimation.start();
    }

    public void clearPage() {
        // Posted to the activity's UI thread, so callers on other threads, such as a JavaScript
        // bridge thread, can blank the page.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("about:blank");
            }
        });
    }

    /**
     * No monitor is created when the dialog has no window. The listener is basicInterface, as set
     * in setupMessage.
     */
    public final void initKeyboardMonitor() {
        if (null != getWindow()) {
            keyboardMonitor = new KeyboardMonitor(getWindow(), false);
            keyboardMonitor.setOnChangedListener(basicInterface);
        }
    }

    public final ActivityLifecycle activityLifecycle = new ActivityLifecycle() {

        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);
            if (null != keyboardMonitor) {
                // Only a nonzero height replaces the saved value. For example, readings of 1800
                // and then 0 leave displayState at 1800. The monitor is then released and cleared.
                final int maxVisibleHeight = keyboardMonitor.getMaxVisibleHeight();
                if (maxVisibleHeight != 0) {
                    // 保存最大可见高度，恢复时交给新的 KeyboardMonitor
                    displayState = maxVisibleHeight;
                }
                keyboardMonitor.release();
                keyboardMonitor = null;
            }
            AlLog.v("[FAB] onActivityPaused: %s, %s", activity.getClass().getName(), displayState);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            Window window = UserCenterDialog.this.getWindow();
            // Only the resume of this dialog's own activity rebuilds the monitor, seeded with
            // displayState. Resumes of other activities are only logged.
            if (null != window && activity == UserCenterDialog.this.activity) {
                UserCenterNewHandler.adjustNotch(window);
                keyboardMonitor = new KeyboardMonitor(window, displayState);
                keyboardMonitor.setOnChangedListener(basicInterface);
            }
            AlLog.v("[FAB] onActivityResumed: %s", activity.getClass().getName());
        }
    };

    /**
     * In landscape only, the WebView switches to a software layer and then back to hardware 100 ms
     * later.
     */
    public final void enableTempHardwareLayer() {
        if (!TheeOperate.getOptions().isPortrait()) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }, 100);
        }
    }

    public final void hideNavigation() {
        TheeOptions options = TheeOperate.getOptions();
        // Skipped when options is null or the game is in portrait.
        if (null != options && !options.isPortrait()) {
            ActivityExt.hideVirtualNavigation(getWindow());
        }
    }

    /**
     * True only when the WebView's entry URL equals the URL that NetworkContext's recovery lookup
     * returns for this dialog's url, and pageReady is set. A null WebView gives false.
     */
    public boolean canGoBackInPage() {
        if (webView == null) {
            return false;
        }
        String bkUrl = NetworkContext.recovery().lookup(url);
        String prevUrl = webView.getEntryUrl();
        AlLog.v("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);
        if(prevUrl.equals(bkUrl) && pageReady)
            return true;
        return false;
    }

    public void setPageReady(boolean pageReady) {
        this.pageReady = pageReady;
    }
}
