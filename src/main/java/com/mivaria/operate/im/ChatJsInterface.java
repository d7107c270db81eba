/*
 * Bridges the chat web page and native code. The page calls the @JavascriptInterface methods to
 * pick photos, upload them, register event handlers and open the companion screen. Native events
 * (keyboard changes, return from the companion screen, incoming messages) are pushed back by
 * looking up, in eventHandlers, the JavaScript function name the page registered for that event.
 * Photo picking and uploading share chosenPaths, so a file must be picked through openPhotoAlbum
 * before uploadFile will send it.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.AbsFileUploader;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.component.web.MediaChooser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChatJsInterface implements KeyboardMonitor.OnChangedListener {
  public static final String INTERFACE_NAME = "ssbq_chat";
  public static final String KEYBOARD_EVENT = "chat_keyboard_event";
  public static final String ROTATE_EVENT = "chat_rotate_event";
  public static final String MSG_EVENT = "chat_msg_event";

  /**
   * Maps an event name to a JavaScript function name and is filled by registerEvent. It is static,
   * so registrations are shared by every instance, and a repeated registration for an event
   * replaces the earlier function.
   */
  public final static Map<String, String> eventHandlers = new HashMap<>();

  public final AlWebView webView;

  /**
   * Wrapped as a synchronized set so that adds and lookups from different threads don't
   * interleave.
   */
  private final Set<String> chosenPaths = Collections.synchronizedSet(new HashSet<String>());

  public ChatJsInterface(AlWebView webView) {
    this.webView = webView;
  }

  @Override
  public void onKeyboardChanged(boolean keyboardVisible, int keyboardHeight) {
    String handler = eventHandlers.get(KEYBOARD_EVENT);
    AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive keyboard changed: %s, %s", KEYBOARD_EVENT, handler, keyboardVisible, keyboardHeight);
    // Without a registered handler the change is only logged; with one, the page receives for
    // example {"keyboardVisible":true,"keyboardHeight":720}.
    if (handler != null) {
      JSONStringer stringer = new JSONStringer();
      try {
        stringer.object()
          .key("keyboardVisible").value(keyboardVisible)
          .key("keyboardHeight").value(keyboardHeight)
          .endObject();
        webView.invokeJsMethod(handler, stringer.toString());
      } catch (JSONException ignored) {
      }
    }
  }

  @JavascriptInterface
  public void openPhotoAlbum(String params) {
    try {
      JSONObject json = new JSONObject(params);
      // photoMaxNum defaults to 1 when absent; malformed params JSON is only printed, and no
      // chooser opens.
      int photoMaxNum = json.optInt("photoMaxNum", 1);
      final String successFunc = json.optString("successFuncName");

      AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class)
        .fragment(MediaChooser.class)
        .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", photoMaxNum)
        .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
        .start();

      // The chooser reports through this static listener, so the success function of the latest
      // openPhotoAlbum call receives every later pick. An empty path is still passed on to the
      // page but is not recorded.
      MediaChooser.chosenListener = new MediaChooser.OnChosenListener() {
        @Override
        public void onChosen(String path) {
          if (!TextUtils.isEmpty(path)) {
            chosenPaths.add(path);
          }
          if (!TextUtils.isEmpty(successFunc)) {
            webView.invokeJsMethod(successFunc, path);
          }
        }
      };
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void uploadFile(String params) {
    try {
      JSONObject json = new JSONObject(params);
      String filePath = json.optString("filePath");
      final String successFunc = json.optString("successFuncName");
      final String failFunc = json.optString("failFuncName");

      // Limits uploads to files the user picked in the chooser; an empty or unpicked path makes
      // the fail function receive an empty string.
      if (TextUtils.isEmpty(filePath) || !chosenPaths.contains(filePath)) {
        AlLog.v("[IMM] ======>>>>>> file was not chosen from album: %s", filePath);
        webView.invokeJsMethod(failFunc, "");
        return;
      }

      FileUploader upload = new FileUploader();
      // The uploaded file's URL goes to the success function; on failure, the fail function gets
      // whatever url the uploader reports.
      upload.upload(filePath, new AbsFileUploader.Listener() {
        @Override
        public void onResult(boolean success, String url) {
          if (success) {
            webView.invokeJsMethod(successFunc, url);
          } else {
            webView.invokeJsMethod(failFunc, url);
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  public void registerEvent(String event, String handler) {
    AlLog.v("[IMM] ======>>>>>> register event and handler: %s, %s", event, handler);
    eventHandlers.put(event, handler);
  }

  @JavascriptInterface
  public void toggleRotate(final String path) {
    final Activity activity = OperateProvider.getInstance().getActivity();
    if (activity != null) {
      // Opening the companion fragment needs the UI thread, while @JavascriptInterface calls
      // arrive on a background thread.
      activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          ImCompanionFragment.openImCompanion(activity, path);
          // Set after opening; the companion clears it once it fires, so each opening notifies
          // this page once on return.
          ImCompanionFragment.dismissListener = new ImCompanionFragment.DismissListener() {
            @Override
            public void onDismiss() {
              onRotateBack();
            }
          };
        }
      });
    }
  }

  /**
   * 客服界面已经返回原生，但是需要通知js回到原来的列表页面.
   */
  public void onRotateBack() {
    String handler = eventHandlers.get(ROTATE_EVENT);
    AlLog.v("[IMM] ========>>>>>>> '%s(%s)' back from portrait", ROTATE_EVENT, handler);
    // The rotate handler is called with no arguments.
    if (!TextUtils.isEmpty(handler)) {
      webView.invokeJsMethod(handler);
    }
  }

  /**
   * Called for each pushed chat message, and the raw JSON string is passed to the page unchanged.
   */
  public void onMessageReceived(String jsonString) {
    String handler = eventHandlers.get(MSG_EVENT);
    AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive message: %s", MSG_EVENT, handler, jsonString);

    if (!TextUtils.isEmpty(handler)) {
      webView.invokeJsMethod(handler, jsonString);
    }
  }
}
