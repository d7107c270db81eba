/*
 * Shows the payment web page in a dialog and links it to native code. The page reads the order
 * through PayNativeApi, then calls pay, which merges the chosen channel into the shared
 * OrderModel, runs that channel's AbsPayImpl and sends the result to a JavaScript callback. After
 * a pay result with code 2, a lifecycle hook starts an Inquiry each time the host activity
 * resumes, until payResult is 0; inquiry results go to a second callback. ApiRecharge's status is
 * updated along the way. Every way the dialog closes runs ApiRecharge.cancel, which reports that
 * status. The page can also open a retain dialog, which either hides to keep paying or closes both
 * dialogs.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.math.BigDecimal;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONStringer;

public class PayDialog extends HtmlDialog implements Observer {

  /**
   * The shared session that this dialog reads the order from and writes status into.
   */
  public static final ApiRecharge RECHARGE = ApiRecharge.getInstance();

  public static final int STATUS_NONE = -1;

  public static final String BACK_PRESSED_EVENT = "e_back_pressed";

  public BasicJsInterface jsInterface;
  public final PayNativeApi nativeApi = new PayNativeApi();
  public PayRetainDialog retainDialog;

  /**
   * Keeps a single inquiry running at a time; inquire sets it and the inquiry listener clears it.
   */
  public boolean inquiring;
  /**
   * Last pay or inquiry code; the resume hook stops inquiring once it is 0.
   */
  public int payResult = STATUS_NONE;

  public final Activity activity;
  public final TheeOrder order;

  public ActivityLifecycle lifecycleCallback;

  /**
   * The floating button is shown under the pay dialog source, so the dismiss listener can hide it
   * for that same source.
   */
  public static void showPay(Activity context, String url, TheeOrder order) {
    AbsDialog.Builder builder = new AbsDialog.Builder()
        .cancelable(true)
        .transition(Res.style("Thee.Operate.Pay.Dialog.Anim"))
        .width(ViewGroup.LayoutParams.MATCH_PARENT)
        .layout(Res.layout("thee_ope_pay_order_dialog"));

    new PayDialog(context, url, order, builder).show();

    OperateProvider.getInstance().getFabController().show(FabController.ShowSource.PAY_DIALOG);
  }

  public PayDialog(final Activity activity, String url, final TheeOrder order, AbsDialog.Builder builder) {
    super(activity, url, 2, builder);

    this.order = order;
    this.activity = activity;

    // Every way of closing the dialog runs this: it closes the retain dialog, removes the resume
    // hook, ends the session through cancel and stops observing the provider.
    setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (retainDialog != null) {
          retainDialog.dismiss();
          retainDialog = null;
        }

        unregisterLifecycle();

        RECHARGE.cancel();
        OperateProvider.getInstance().getFabController().hideFrom(FabController.ShowSource.PAY_DIALOG);
        OperateProvider.getInstance().removeObserver(PayDialog.this);
      }
    });

    setCanceledOnTouchOutside(false);

    // Observing the provider lets update close the dialog with an abort status when the provider
    // notifies its observers.
    OperateProvider.getInstance().addObserver(this);
  }

  public final void inquire(Activity activity) {
    // Resume can fire many times while a result is pending; this keeps one inquiry outstanding.
    if (inquiring) {
      return;
    }

    // With no order or no login there is nothing to inquire about.
    if (!RECHARGE.isAvailable()) {
      return;
    }

    inquiring = true;
    final ProgressDialog dialog = ProgressDialog.show(
        activity, Res.string("thee_ope_pay_inquiring"));

    String orderId = RECHARGE.getOrder().getPayId();
    String channelId = RECHARGE.getOrder().getChannelId();

    AlListener<Void> listener = new AlListener<Void>() {
      @Override
      public void onFinished(AlResult<Void> result) {
        AlLog.v("///////*******: %s", result);

        int code = result.code();
        // Checked again because cancel may have cleared the order while the inquiry ran.
        if (RECHARGE.isAvailable()) {

          // Writing into the stored status means the later cancel and finish report the inquiry
          // outcome.
          RECHARGE.getStatus()
              .setCode(code)
              .setDetails(result.message());

          // Codes 0 and 2 reach the page with success true and a localized subject; any other code
          // passes the server message through with success false.
          if (code == 0) {
            payResult = 0;
            nativeApi.onInquiryResult(true, 0,
                Res.getString( Res.string("thee_ope_pay_status_success_subject")));
          } else if (code == 2) {
            payResult = 2;
            nativeApi.onInquiryResult(true, 2,
                Res.getString(Res.string("thee_ope_pay_status_processing_subject")));
          } else {
            payResult = code;
            nativeApi.onInquiryResult(false, code, result.message());
          }

        } else {
          // When the session is gone, the page gets code 3 and payResult is 3, so a later resume
          // would try again but inquire returns early.
          payResult = 3;
          nativeApi.onInquiryResult(false, 3,
              Res.getString(Res.string("thee_error_broken_state")));
        }

        // Both steps run in every branch so that a later resume can start a new inquiry.
        dialog.dismiss();
        inquiring = false;
      }
    };

    Inquiry inquiry = new Inquiry(orderId, channelId, listener);
    inquiry.poll();
  }

  public void registerLifecycle() {

    final Activity hostActivity = this.activity;

    // The hook is registered once per dialog, even if several pay results with code 2 arrive.
    if (lifecycleCallback == null) {
      lifecycleCallback = new ActivityLifecycle() {

        @Override
        public void onActivityResumed(Activity activity) {
          super.onActivityResumed(activity);
          // The application-wide callback sees every activity, so only the host activity's resume
          // counts.
          if (hostActivity == activity) {
            // Once a payment or inquiry has recorded 0, no more inquiries are started.
            if (payResult != 0) {
              inquire(activity);
            }
          }
        }

      };

      hostActivity.getApplication().registerActivityLifecycleCallbacks(
          lifecycleCallback);
    }
  }

  public void unregisterLifecycle() {

    if (lifecycleCallback != null) {
      // Called from the dismiss listener, so the application stops calling this dialog's hook
      // after it closes.
      activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
    }
  }

  @Override
  public void onBackPressed() {
    // With the error page showing, back closes the dialog; otherwise the page gets the back event
    // first, and the dialog closes only if the page does not consume it.
    View errorReCallView = this.findViewById(Res.id("thee_webview_error_view_container"));
    if (errorReCallView != null &&
        errorReCallView.getVisibility() == View.VISIBLE) {

      super.onBackPressed();

    } else {
      if (jsInterface != null) {
        boolean consumeEvent = jsInterface.handleEvent(BACK_PRESSED_EVENT);
        if (!consumeEvent) {
          super.onBackPressed();
        }

      } else { //in case of null point exception
        super.onBackPressed();
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Applied on every focus change, so in landscape the navigation bar is hidden again when focus
    // returns.
    applyNavigationVisibility();
  }

  @Override
  public void update(Observable observable, Object data) {
    // Code 5 is set before dismiss; cancel then keeps it, because it only replaces a status still
    // at STATUS_PROCESSING.
    RECHARGE.getStatus()
        .setCode(5)
        .setDetailsRes(Res.string("thee_ope_pay_status_abort_login_status_changed"));

    dismiss();
  }

  @Override
  public void setupMessage() {
    ActivityExt.enableHddAccelerate(getWindow());

    //change progress style before super call
    webView = (AlWebView) findViewById(Res.id("thee_webview_parent"));
    webView.setProgressStyle(1);

    super.setupMessage();

    // Kept in a field so onBackPressed can send the back event to the page.
    if (jsInterface == null) {
      jsInterface = new BasicJsInterface(activity, webView);
    }

    // The page reaches these objects as basicNativeApi and payNativeApi.
    addJsInterface(jsInterface, "basicNativeApi");
    addJsInterface(nativeApi, PayNativeApi.exposedName);
  }

  @Override
  public void show() {
    super.show();

    //apply orientation directly
    Window window = this.getWindow();
    if (window == null) {
      return;
    }

    TheeOptions options = TheeOperate.getOptions();
    // In portrait the dialog is a full-width bottom sheet three quarters of the screen height, for
    // example 1440 px on a 1920 px screen; in landscape it is half the screen width and full
    // height, on the end edge.
    if (options.isPortrait()) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, Res.screenHeight() * 3 / 4);
      window.setGravity(Gravity.BOTTOM);
    } else {
      window.setLayout(Res.screenWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT);
      window.setGravity(Gravity.END);
    }

  }

  private void applyNavigationVisibility() {
    TheeOptions options = TheeOperate.getOptions();
    // Returns early when options are null, so no navigation change is made.
    if (options == null) {
      return;
    }

    if (!options.isPortrait()) {
      ActivityExt.hideVirtualNavigation(getWindow());
    }
  }

  // ================================================================

  public class PayRetainDialog extends HtmlDialog {

    /**
     * A second web dialog that the payment page opens through showRetainDialog; its page answers
     * through payRetainNativeApi to keep paying or to leave.
     */
    public PayRetainDialog(Activity activity, String url) {
      super(activity, url, 2, new AbsDialog.Builder()
          .cancelable(true)
          .theme(Res.style("Thee.Operate.Pay.Retain.Dialog"))
          .width(Res.dimen("thee_dialog_width_large"))
          .transition(Res.style("Thee.Operate.Pay.Dialog.Anim"))
          .layout(Res.layout("thee_ope_component_general_html_fragment")));

      setOnDismissListener(new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          // Clears the outer reference, so the next showRetainDialog builds a new dialog instead
          // of reusing a dismissed one.
          if (retainDialog != null) {
            retainDialog.dismiss();
            retainDialog = null;
          }
        }
      });

      setCanceledOnTouchOutside(false);
    }

    @Override
    public void onUrlError(String errorUrl, String desc) {
      super.onUrlError(errorUrl, desc);
      // The error view's close button closes only this retain dialog and leaves the payment dialog
      // open.
      View closeBtn = this.errorView.findViewById(Res.id("thee_webview_error_view_close"));
      if (closeBtn != null) {
        closeBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            PayRetainDialog.this.dismiss();
          }
        });
      }
    }

    @Override
    public void onBackPressed() {
      View errorReCallView = this.findViewById(Res.id("thee_webview_error_view_container"));
      if (errorReCallView != null &&
          errorReCallView.getVisibility() == View.VISIBLE) {
        // With the error page showing, back closes the payment dialog as well; otherwise only this
        // dialog closes.
        super.onBackPressed();
        PayDialog.this.dismiss();
      } else {
        super.onBackPressed();
      }
    }

    @Override
    public void show() {
      super.show();

      final Window window = this.getWindow();
      if (window == null) {
        return;
      }

      final WindowManager.LayoutParams params = window.getAttributes();

      final TheeOptions options = TheeOperate.getOptions();
      if (options.isPortrait()) {
        // In portrait only the height changes, to four fifths of the screen; in landscape both
        // sides change, for example 1536 x 864 on a 1920 x 1080 screen.
        params.height = Res.screenHeight() * 4 / 5;
        window.setAttributes(params);
      } else {
        params.width = Res.screenWidth() * 4 / 5;
        params.height = Res.screenHeight() * 4 / 5;
        window.setAttributes(params);
      }
    }


    @Override
    public void setupMessage() {
      //make custom background
      final ViewGroup v = (ViewGroup) findViewById(Res.id("thee_webview_body_container"));
      // The container, the wrapper and the inner WebView are all made transparent, so only the
      // page's own content is drawn.
      if (v != null) {
        v.setBackgroundColor(Color.TRANSPARENT);
      }

      //change progress style before super call
      webView = (AlWebView) findViewById(Res.id("thee_webview_parent"));
      webView.setProgressStyle(1);
      webView.setBackgroundColor(Color.TRANSPARENT);
      final WebView w = (WebView) webView.findViewById(Res.id("thee_native_webview"));
      w.setBackgroundColor(Color.TRANSPARENT);

      super.setupMessage();

      addJsInterface(new BasicJsInterface(PayDialog.this.activity, webView) {
        @Override
        @JavascriptInterface
        @SuppressWarnings("unused") //web use
        public void dismiss() {
          super.dismiss();
          // The page's dismiss also runs this dialog's back handling, which closes the payment
          // dialog too when the error page is showing.
          PayRetainDialog.this.onBackPressed();
        }
      }, "basicNativeApi");

      addJsInterface(new PayRetainNativeApi(), "payRetainNativeApi");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      applyNavigationVisibility();
    }
  }

  public class PayNativeApi {

    /**
     * The name the page uses to call this object.
     */
    static final String exposedName = "payNativeApi"; // HTML use  name accord to value

    /**
     * Page function names stored by pay; results that arrive before pay sets them are dropped by
     * onResult.
     */
    String payCallback;
    String inquiryCallback;

    private void onInquiryResult(boolean success, int code, String message) {
      onResult(inquiryCallback, success, code, message);
    }

    private void onPayResult(AlResult<?> result) {
      onPayResult(result.success(), result.code(), result.message());
    }

    private void onPayResult(boolean success, int code, String message) {
      onResult(payCallback, success, code, message);
    }

    private void onResult(String callback, boolean success, int code, String message) {

      if (callback == null) {
        return;
      }

      // Results that arrive after the session ended or the page went away are dropped.
      if (!RECHARGE.isAvailable()) {
        return;
      }

      if (webView == null) {
        return;
      }

      JSONStringer stringer = new JSONStringer();
      try {
        // Sent as one JSON object, for example
        // {"success":true,"code":0,"message":"...","orderId":"..."}.
        String data = stringer.object()
            .key("success").value(success)
            .key("code").value(code)
            .key("message").value(message)
            .key("orderId").value(RECHARGE.getOrder().getPayId())
            .endObject().toString();

        webView.invokeJsMethod(callback, data);

      } catch (JSONException ignored) {
      }
    }

    @SuppressWarnings("unused")  //web use
    @JavascriptInterface
    public String order() throws JSONException {
      JSONStringer stringer = new JSONStringer();
      BigDecimal decimal = new BigDecimal(String.valueOf(order.money()));
      // 10.50 becomes "10.5" and 6.0 becomes "6"; toPlainString turns the stripped 1E+2 from 100.0
      // into "100".
      String money = decimal.stripTrailingZeros().toPlainString(); //remove decimal e.g. 0.00
      return stringer.object()
          .key("money").value(money)
          .key("mark").value(order.mark())
          .key("commodity").value(order.commodity())
          .key("serverId").value(order.serverId())
          .key("serverName").value(order.serverName())
          .key("roleId").value(order.roleId())
          .key("roleName").value(order.roleName())
          .key("roleLevel").value(order.roleLevel())
          .endObject().toString();
    }

    @SuppressWarnings({"unused", "SameReturnValue"}) //web use
    @JavascriptInterface
    public String memoChannel() {
      // Returns the channel saved by ApiRecharge.finish after a successful payment, or an empty
      // string if none was saved.
      return PayPref.getLatestChannel();
    }

    @JavascriptInterface
    @SuppressWarnings({"unused", "SameReturnValue"}) //web use
    public void pay(final String orderJson, final String payCallbackName, final String inquiryCallbackName) {
      AlLog.v("receive js pay request: %s, %s", orderJson, payCallbackName, inquiryCallbackName);

      final Activity activity = PayDialog.this.activity;

      // JavaScript calls arrive off the UI thread, so the work is posted to the activity.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          OrderModel orderModel = RECHARGE.getOrder();
          // The page's choices are merged into the shared OrderModel. A nonzero validate result is
          // a string resource; it is shown as a toast, and the payment does not start.
          orderModel.parseDetails(orderJson);
          AlLog.v("parse js pay request: %s", orderModel);

          int invalidMessage = orderModel.validate();
          if (invalidMessage != 0) { //invalid order data from web
            ActivityExt.toast(invalidMessage);
            return;
          }

          // Once the code is no longer STATUS_PROCESSING, cancel stops replacing the status with
          // the cancelled code, even if no pay id is set.
          RECHARGE.getStatus().setCode(STATUS_NONE);

          payCallback = payCallbackName;
          inquiryCallback = inquiryCallbackName;

          // The retain dialog is closed before payment starts.
          if (retainDialog != null) {
            retainDialog.dismiss();
          }

          //get payImpl
          String channelId = orderModel.getChannelId();
          // When the channel has no implementation, the page gets a failure with code 3 instead.
          AbsPayImpl payImpl = AbsPayImpl.create(channelId); // maybe null


          if (payImpl != null) {
            AlListener<PayStatus> listener = new AlListener<PayStatus>() {
              @Override
              public void onFinished(AlResult<PayStatus> result) {

                // The page is told first, then the stored status takes the same code and details.
                onPayResult(result); // call js

                String details = result.message();

                RECHARGE.getStatus()
                    .setCode(result.code())
                    .setDetails(details);

                // Code 2 sets up the resume hook, so coming back to the host activity starts an
                // inquiry.
                if (result.code() == 2) {
                  registerLifecycle();
                } else {
                  // If the details contain 3011, payResult is reset and the status goes back to
                  // STATUS_PROCESSING, so a cancel with no pay id reports it as cancelled; any
                  // other code is kept in payResult.
                  if (details.contains("3011")) {
                    payResult = STATUS_NONE;
                    RECHARGE.getStatus().setCode(ApiRecharge.STATUS_PROCESSING);

                  } else {
                    payResult = result.code();
                  }
                }
              }
            };

            payImpl.pay(activity, orderModel, listener);
          } else {
            onPayResult(false, 3,
                Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")));
          }
        }
      });
    }

    @JavascriptInterface
    @SuppressWarnings({"unused", "SameReturnValue"}) //web use
    public void dismiss() {

      //dismiss all
      PayDialog.this.dismiss();
    }

    @JavascriptInterface
    @SuppressWarnings("unused") //web use
    public void clearHistory() {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Looks up the inner WebView inside the wrapper; if it is missing, nothing happens.
          WebView nativeWeb = (WebView) webView.findViewById(Res.id("thee_native_webview"));
          if (nativeWeb != null) {
            nativeWeb.clearHistory();
          }
        }
      });
    }

    @JavascriptInterface
    @SuppressWarnings("unused") //web use
    public void showRetainDialog( final String url) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {

          AlLog.v("[Pay] show retain dialog: ‘%s’， pay status", url, payResult);

          // An empty url shows an error toast; otherwise one retain dialog is created and shown
          // again on later calls, since goonPay only hides it.
          if (!TextUtils.isEmpty(url)) {

            if (retainDialog == null) {
              AlLog.v("[Pay] create pay retain dialog");
              retainDialog = new PayRetainDialog(activity, url);
            }

            retainDialog.show();

          } else {
            ActivityExt.toast(Res.string("thee_ope_pay_status_failed_details_e_data"));
          }
        }
      });
    }

    final PayDialog outerDialog() {
      return PayDialog.this;
    }
  }

  public class PayRetainNativeApi {

    static final String exposedName = "payRetainNativeApi";

    @SuppressWarnings("unused")  //web use
    @JavascriptInterface
    public void goonPay() {

      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Hiding rather than dismissing keeps the instance in retainDialog, so showRetainDialog
          // shows the same dialog again.
          if (retainDialog != null && retainDialog.isShowing()) {
            retainDialog.hide();
          }
        }
      });
    }

    @SuppressWarnings("unused")  //web use
    @JavascriptInterface
    public void leaveNow() {

      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (retainDialog != null && retainDialog.isShowing()) {
            retainDialog.dismiss();
          }

          // Closing the payment dialog runs its dismiss listener, which ends the session through
          // cancel.
          PayDialog.this.dismiss();
        }
      });
    }
  }
}
