package com.mivaria.operate.component;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A banner over the current activity, not taking focus: a content view with an optional positive
 * button and an optional negative button that counts down and closes the banner at zero. It may
 * also close itself after a set time. Built with create() and the setters, shown with show().
 */
public class BannerNotification {

  /** Banners that are showing, for dismissAll(). */
  public static final List<BannerNotification> SHOWING = new ArrayList<>();

  /**
   * Main looper, so the countdown and auto-dismiss run on the UI thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final LinearLayout root;
  public final TextView positiveView;
  public final TextView negativeView;

  public View contentView;
  public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
  public int gravity = Gravity.TOP | Gravity.START;
  public int positionX;
  public int positionY;
  public int animationStyle = android.R.style.Animation_Toast;
  /** 0: stays until dismissed. */
  public long autoDismissMs;

  public String negativeText;
  public long countdownMs;
  public long countdownEndAt;

  public PopupWindow popup;

  public final Runnable autoDismiss = this::dismiss;
  public final Runnable countdown = new Runnable() {
    @Override
    public void run() {
      long left = countdownEndAt - SystemClock.uptimeMillis();
      if (left <= 0) {
        dismiss();
        return;
      }
      // Rounded up, so "5s" shows for the whole first second.
      negativeView.setText(String.format(Locale.US, "%s(%ds)", negativeText, (left + 999) / 1000));
      // E.g. with 2500 ms left: shows 3s, after 1000 ms 2s, after another 1000 ms 1s, then waits
      // 500 ms and closes.
      handler.postDelayed(this, Math.min(left, 1000));
    }
  };

  public static BannerNotification create() {
    return new BannerNotification();
  }

  public BannerNotification() {
    // Views are made with the application context, so the banner holds no activity.
    root = new LinearLayout(AlContext.appContext());
    root.setOrientation(LinearLayout.HORIZONTAL);
    root.setGravity(Gravity.CENTER_VERTICAL);
    // Both buttons start hidden until their setters give them text.
    positiveView = createButton(Color.parseColor("#ffa92d"));
    negativeView = createButton(Color.WHITE);
    negativeView.setOnClickListener(v -> dismiss());
    root.addView(positiveView);
    root.addView(negativeView);
  }

  public final TextView createButton(int color) {
    TextView button = new TextView(AlContext.appContext());
    button.setTextColor(color);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    button.setPadding(Res.dip2px(8), Res.dip2px(4), Res.dip2px(8), Res.dip2px(4));
    button.setVisibility(View.GONE);
    return button;
  }

  public BannerNotification setContentView(View view) {
    if (contentView != null) {
      root.removeView(contentView);
    }
    contentView = view;
    // Width 0 and weight 1: the content takes the room left by the buttons and stays first.
    root.addView(view, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return this;
  }

  public BannerNotification setWidth(int width) {
    this.width = width;
    return this;
  }

  public BannerNotification setGravity(int gravity) {
    this.gravity = gravity;
    return this;
  }

  public BannerNotification setPositionX(int x) {
    this.positionX = x;
    return this;
  }

  public BannerNotification setAnimationStyle(int style) {
    this.animationStyle = style;
    return this;
  }

  /**
   * @param ms time from show() to closing; 0 keeps the banner until dismissed.
   */
  public BannerNotification setAutoDismiss(long ms) {
    this.autoDismissMs = ms;
    return this;
  }

  /**
   * A button that closes the banner, labelled with text and the seconds left; the banner closes when
   * they run out. Without text there is no button; with no positive time there is no countdown.
   */
  public BannerNotification setNegativeCountdown(String text, long ms) {
    negativeText = text;
    if (text == null) {
      negativeView.setVisibility(View.GONE);
      return this;
    }
    negativeView.setText(text);
    negativeView.setVisibility(View.VISIBLE);
    countdownMs = ms;
    // A pending countdown stops; a showing banner restarts from the full time, others start at
    // show().
    handler.removeCallbacks(countdown);
    if (isShowing()) {
      startCountdown();
    }
    return this;
  }

  /** Also works on a banner that is showing already. */
  public BannerNotification setPositiveButton(CharSequence text, View.OnClickListener listener) {
    positiveView.setText(text);
    positiveView.setOnClickListener(listener);
    // Empty or null text hides the button.
    positiveView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    return this;
  }

  public boolean isShowing() {
    return popup != null && popup.isShowing();
  }

  /**
   * Shows the banner over the current activity; nothing happens without a valid one.
   *
   * @param animated whether it slides in and out with the animation style
   */
  public void show(boolean animated) {
    Activity activity = OperateProvider.getInstance().getActivity();
    // A banner that is showing already, or has no content, is not shown again.
    if (!AlChecker.isActivityValid(activity) || contentView == null || isShowing()) {
      AlLog.v("banner not shown: %s", activity);
      return;
    }
    // Not focusable, so key input stays with the activity.
    popup = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    popup.setTouchable(true);
    popup.setOutsideTouchable(false);
    if (animated) {
      popup.setAnimationStyle(animationStyle);
    }
    popup.showAtLocation(activity.getWindow().getDecorView(), gravity, positionX, positionY);
    SHOWING.add(this);
    // The countdown runs from show(), not from when it was set.
    startCountdown();
    if (autoDismissMs > 0) {
      handler.postDelayed(autoDismiss, autoDismissMs);
    }
  }

  public final void startCountdown() {
    if (negativeText != null && countdownMs > 0) {
      countdownEndAt = SystemClock.uptimeMillis() + countdownMs;
      countdown.run();
    }
  }

  public void dismiss() {
    handler.removeCallbacks(countdown);
    handler.removeCallbacks(autoDismiss);
    SHOWING.remove(this);
    // Popup becomes null, so a second dismiss only removes callbacks again.
    if (popup != null) {
      try {
        popup.dismiss();
      } catch (Exception e) {
        AlLog.e(e, "banner dismiss failed: %s", e.getMessage());
      }
      popup = null;
    }
  }

  /** Closes every banner that is showing. */
  public static void dismissAll() {
    // Iterates over a copy, because dismiss removes each banner from SHOWING.
    for (BannerNotification banner : new ArrayList<>(SHOWING)) {
      banner.dismiss();
    }
  }
}
