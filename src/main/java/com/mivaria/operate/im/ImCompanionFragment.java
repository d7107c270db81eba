/*
 * Shows the chat companion page full screen and wires it to native code. onViewCreated installs
 * three JavaScript bridges (basicNativeApi, fabNativeApi, ssbq_chat) and subscribes to
 * OperateProvider changes, which reload the page. It also subscribes to instant messages, which
 * are forwarded one by one to the page, and sets up a keyboard monitor. onActivityFinish undoes
 * these steps and fires the static dismissListener once. openImCompanion builds the page URL and
 * starts the hosting activity.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONStringer;

public class ImCompanionFragment extends HtmlFullScreenFragment implements Observer {
  /**
   * Static and set by ChatJsInterface.toggleRotate for the page that opened the companion; it is
   * cleared after firing, so it runs once.
   */
  public static DismissListener dismissListener;

  public ChatJsInterface chatJsInterface;
  public BasicJsInterface basicJsInterface;

  public OnMessageReceiverListener messageListener;
  public KeyboardMonitor keyboardMonitor;

  {
    // Created per instance; it does nothing until chatJsInterface exists, then sends each pushed
    // result to the page as its own JSON string.
    this.messageListener = new OnMessageReceiverListener() {
      @Override
      public void onMessageReceived(List<PushResult> results) {
        if (chatJsInterface != null) {
          for (PushResult result : results) {
            chatJsInterface.onMessageReceived(result.toJsonString());
          }
        }
      }
    };
  }

  @Override
  public void onActivityFinish() {
    super.onActivityFinish();
    if (dismissListener != null) {
      dismissListener.onDismiss();
      dismissListener = null;
    }

    OperateProvider.getInstance().removeObserver(this);

    if (this.messageListener != null) {
      OperateProvider.getInstance().getInstantMessage().removeMessageListener(this.messageListener);
      this.messageListener = null;
    }

    if (keyboardMonitor != null) {
      keyboardMonitor.release();
      keyboardMonitor = null;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    OperateProvider.getInstance().addObserver(this);

    // dismiss closes this screen, and sdk reports the environment to the page as JSON, always with
    // isPortrait true.
    this.basicJsInterface = new BasicJsInterface(getActivity(), this.webView) {
      @Override
      @JavascriptInterface
      public void dismiss() {
        ImCompanionFragment.this.goBackOnUiThread();
      }

      @JavascriptInterface
      @Override
      public String sdk() throws JSONException {
        return new JSONStringer().object()
          .key("isPortrait").value(true)
          .key("device").value(OperateProvider.getInstance().getUidInfo())
          .key("env").value(ApiProvider.environment())
          .key("versionName").value(App.versionName())
          .key("versionCode").value(App.versionCode())
          .key("ua").value(AlContext.options().userAgent())
          .endObject().toString();
      }
    };
    this.webView.addJsInterface(this.basicJsInterface, "basicNativeApi");

    this.webView.addJsInterface(new UserCenterJsInterface(getActivity(), this.webView, getView()), "fabNativeApi");

    OperateProvider.getInstance().getInstantMessage().addMessageListener(this.messageListener);
    // Inside the companion, a rotate request closes the screen by going back instead of opening
    // another companion.
    this.chatJsInterface = new ChatJsInterface(this.webView) {
      @Override
      @JavascriptInterface
      public void toggleRotate(String path) {
        ImCompanionFragment.this.goBackOnUiThread();
      }
    };
    this.webView.setMediaPlaybackRequiresUserGesture();
    this.webView.addJsInterface(chatJsInterface, "ssbq_chat");


    Activity activity = getActivity();
    if (activity != null) {
      Window window = activity.getWindow();
      if (window != null) {
        this.keyboardMonitor = new KeyboardMonitor(window, true);
        // Keyboard changes are delivered to basicJsInterface after a 1000 ms delay; the null check
        // skips this if onActivityFinish released the monitor first.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

          @Override
          public void run() {
            if (keyboardMonitor != null) {
              keyboardMonitor.setOnChangedListener(basicJsInterface);
            }
          }
        }, 1000);
      }
    }
  }

  public final void goBackOnUiThread() {
    // @JavascriptInterface calls arrive off the UI thread, so the back press is posted to it; a
    // detached fragment (null activity) does nothing.
    final FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.onBackPressed();
        }
      });
    }
  }

  @Override
  public boolean shouldForceNotch() {
    return true;
  }

  @Override
  public void update(Observable o, Object arg) {
    // Any OperateProvider change reloads the initial entry URL, dropping the page's current state.
    webView.reloadUrl(entryUrl);
  }

  public static void openImCompanion(Activity activity, String companionSn) {
    final String indexUrl = OperateProvider.getInstance().getConfigModel().imCompanion.indexUrl;

    // Everything from the first # onward is dropped before companionSn is appended. For example,
    // indexUrl "chat?sn=#list" with companionSn "42" gives "chat?sn=42", and without a # the sn is
    // appended to the whole URL.
    int index = indexUrl.indexOf("#");
    String url = index != -1 ? indexUrl.substring(0, index) : indexUrl;

    HtmlFragment.Creator()
      .clazz(ImCompanionFragment.class)
      .navigation(2)
      .url(url + companionSn)
      .orientation(1)
      .start(activity, OperateActivity.class);
  }

  public interface DismissListener {
    void onDismiss();
  }
}
