/*
 * Base dialog whose look is driven by a Builder: the constructor captures the activity and
 * resolves the width, and onCreate installs the builder's layout and then calls bindContent
 * followed by bindMessage so subclasses fill views that now exist. show picks a window animation
 * before showing, and the width is pushed to the window from applyDialogWidth on focus changes.
 * The find-and-set helpers ignore ids absent from the layout, so subclasses can share them across
 * layouts that lack some views.
 */
package com.mivaria.operate.impl.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLActivity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.NotchScreenCompat;

public abstract class AbsDialog extends Dialog {
    public Activity activity;
    public Builder builder;
    public int dialogWidth;

    /**
     * The theme goes to super before the activity check because super must be called first; when
     * the check fails the constructor returns with activity, builder and dialogWidth left at their
     * defaults.
     */
    public AbsDialog(Context context, Builder builder) {
        super(context, builder.themeRes);

        if (!AlChecker.isActivityValid(context)) {
            AlLog.e("Activity used to create dialog is invalid");
            return;
        }

        this.activity = (Activity) context;
        this.builder = builder;

        // Only positive ids are resolved; a non-positive widthRes leaves dialogWidth at 0, and
        // applyDialogWidth then does not touch the window.
        if (this.builder.widthRes > 0) {
            DLLImplApk implApk = DLLImplApk.singleton();

            this.dialogWidth = implApk.getResources().getDimensionPixelOffset(builder.widthRes);
        }
    }

    public abstract void bindContent();

    public abstract void bindMessage();

    public final void applyDialogWidth() {
        // Checks widthRes, not dialogWidth, and writes the width resolved in the constructor; it
        // is invoked on every focus change and again at the end of ActionDialog.bindContent.
        if (this.builder.widthRes > 0) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();

                params.width = dialogWidth;
                window.setAttributes(params);
            }
        }
    }

    @Override
    public void dismiss() {
        // Any exception thrown by the platform dismiss is swallowed, so callers can dismiss
        // without guarding.
        try {
            super.dismiss();
        } catch (Exception ignore) {
            // 程序异常，则不做理会
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 适配刘海屏
        if (AlContext.options().compatNotchScreen) {
            NotchScreenCompat.supportDialog(this);
        }

        // Inside a DLLActivity the layout id is set directly; any other activity inflates it with
        // the inflater DLLImplApk provides for that activity, with no parent and no attachment.
        if (activity instanceof DLLActivity) {
            setContentView(builder.layoutRes);
        } else {
            DLLImplApk implApk = DLLImplApk.singleton();
            LayoutInflater layoutInflater = implApk.getLayoutInflator(activity);
            View dialogContentView = layoutInflater.inflate(builder.layoutRes, null, false);
            setContentView(dialogContentView);
        }

        setCancelable(builder.cancelable);

        // bindContent runs before bindMessage, and both run only after setContentView, because
        // they look up views in the installed layout.
        bindContent();
        bindMessage();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplying here makes the builder width override the window width each time the dialog
        // gains or loses focus.
        applyDialogWidth();
    }

    /**
     * GONE removes the view from layout, unlike setViewVisible, which uses INVISIBLE and keeps its
     * space.
     */
    public final void setViewShown(int viewId, boolean show) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public final void setViewText(int viewId, CharSequence content) {
        TextView textView = (TextView) findViewById(viewId);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(content);
        }
    }

    public final void setViewText(int viewId, int contentRes) {
        TextView textView = (TextView) findViewById(viewId);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(contentRes);
        }
    }

    public final void setViewVisible(int viewId, boolean show) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Inflation replaces the stub with its layout inside the parent; an id with no view is
     * skipped.
     */
    public final void inflateStub(int viewId) {
        ViewStub viewStub = (ViewStub) findViewById(viewId);
        if (viewStub != null) {
            viewStub.inflate();
        }
    }

    public void setViewClickListener(int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Both setTitle overrides write into the title TextView of the dialog's own layout instead of
     * the window title, and make that view visible.
     */
    @Override
    public final void setTitle(int titleId) {
        setViewText(Res.id("thee_ope_impl_id_tv_dialog_title"), titleId);
    }

    @Override
    public final void setTitle(CharSequence title) {
        setViewText(Res.id("thee_ope_impl_id_tv_dialog_title"), title);
    }

    @Override
    public void show() {
        try {
            Window window = getWindow();
            if (window != null) {
                // An explicit animationRes wins; otherwise the implementation's dialog transition
                // is used only when widthRes is -1; in every other case the window keeps its theme
                // animation.
                if (builder.animationRes != -1) {
                    window.setWindowAnimations(builder.animationRes);
                } else if (builder.widthRes == -1) {
                    DLLImplApk implApk = DLLImplApk.singleton();

                    window.setWindowAnimations(implApk.getDialogTransition());
                }
            }
            // Any Throwable from showing is printed and swallowed, so a failed show leaves the
            // dialog hidden without notifying the caller.
            super.show();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Mutable settings holder read directly by AbsDialog and its subclasses, which keep the same
     * instance; setters return the builder for chaining.
     */
    public static class Builder {
        // Dialog标题，类型为CharSequence
        public CharSequence title;
        public int titleRes;
        public boolean cancelable = false;
        public int layoutRes;

        public int animationRes = -1;
        public int widthRes;
        public int themeRes;

        public CharSequence positiveText;
        public CharSequence negativeText;

        public int positiveTextRes;
        public int negativeTextRes;

        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;

        /**
         * Defaults come from the implementation: its dialog theme and the normal dialog width
         * dimen, with animation -1 and not cancelable.
         */
        public Builder() {
            DLLImplApk implApk = DLLImplApk.singleton();

            themeRes = implApk.getDialogTheme();
            widthRes = Res.dimen("thee_ope_impl_dialog_width_normal");
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;

            return this;
        }

        public Builder setTheme(int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        // 动画资源id，默认-1；为-1且宽度为-1时由实现容器决定
        public Builder setAnimation(int animationRes) {
            this.animationRes = animationRes;
            return this;
        }

        // 对话框宽度的dimen资源id，不大于0时不设置宽度
        public Builder setWidthRes(int widthRes) {
            this.widthRes = widthRes;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * 设置dialog的positive按钮
         * @param resId 按钮文本id
         * @param listener 按钮点击监听器，见{@link DialogInterface.OnClickListener}
         */
        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            positiveTextRes = resId;
            positiveListener = listener;
            return this;
        }

        /**
         * 设置dialog的negative按钮
         * @param resId 按钮文本id
         * @param listener 按钮点击监听器，见{@link DialogInterface.OnClickListener}
         */
        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            negativeTextRes = resId;
            negativeListener = listener;
            return this;
        }

        /**
         * Text and resource setters share one listener field per button, so whichever setter runs
         * last decides that button's listener.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }
    }
}
