/*
 * Base for dialogs configured by a Builder that carries theme, layout, width, transition, cancel
 * flag, title and two button texts with listeners. The constructor turns the width resource into
 * pixels. onCreate sets the layout and cancel flag, then calls setupContent and setupMessage,
 * which subclasses implement. The width is applied to the window on every focus change, and show
 * picks the window animation before showing. The view helpers do nothing when the id is not in the
 * layout.
 */
package com.mivaria.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

public abstract class AbsDialog extends Dialog {
    public Builder builder;
    /**
     * Pixel width from builder.widthRes, computed only when that resource id is positive;
     * otherwise it stays 0 and applyWidth never uses it.
     */
    public int contentWidth;

    public AbsDialog(Context context, Builder builder) {
        super(context, builder.themeRes);
        // An invalid context logs and returns before builder and contentWidth are set.
        if (!AlChecker.isActivityValid(context)) {
            AlLog.e("Activity used to create dialog is invalid");
            return;
        }
        this.builder = builder;
        if (builder.widthRes > 0) {
            // getDimensionPixelOffset truncates the dimension to whole pixels.
            contentWidth = getContext().getResources().getDimensionPixelOffset(this.builder.widthRes);
        }
    }

    public final void setTextResById(int id, int tx) {
        TextView tv = findViewById(id);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(tx);
        }
    }

    public final void setViewVisible(int id, boolean visible) {
        View v = findViewById(id);
        if (v != null) {
            // INVISIBLE keeps the view's space in the layout, unlike setViewShown, which uses
            // GONE.
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void dismiss() {
        // Any exception from the platform dismiss is caught and dropped, so callers need not check
        // the dialog's state first.
        try {
            super.dismiss();
        } catch (Exception ignore) {}
    }

    public final void applyWidth() {
        // A width resource of 0 or less leaves the theme's window width in place.
        if (builder.widthRes > 0) {
            final Window window = getWindow();
            if (window != null) {
                final WindowManager.LayoutParams params = window.getAttributes();
                params.width = contentWidth;
                window.setAttributes(params);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (AlContext.options().compatNotchScreen) {
            NotchScreenCompat.supportDialog(this);
        }
        // The layout must be set before setupContent and setupMessage, which look up views in it.
        setContentView(builder.layoutRes);
        setCancelable(builder.cancelable);
        setupContent();
        setupMessage();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applyWidth();
    }

    @Override
    public final void setTitle(int titleRes) {
        // The text goes into the layout's own title view and makes it visible, not into the
        // platform title.
        setTextResById(Res.id("thee_id_tv_dialog_title"), titleRes);
    }

    @Override
    public void show() {
        try {
            final Window window = getWindow();
            if (window != null) {
                // an explicit transition wins; the default dialog animation only applies without a width resource
                if (builder.transitionRes != -1) {
                    window.setWindowAnimations(builder.transitionRes);
                } else if (builder.widthRes == -1) {
                    window.setWindowAnimations(AlContext.options().dialogAnim);
                }
            }
            super.show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void setTitle(CharSequence title) {
        setTextById(Res.id("thee_id_tv_dialog_title"), title);
    }

    public abstract void setupMessage();

    public abstract void setupContent();

    /**
     * Inflating replaces the stub in the hierarchy, so later lookups by stubId no longer return
     * it.
     */
    public final void inflateStub(int stubId) {
        ViewStub stub = findViewById(stubId);
        if (stub != null) {
            stub.inflate();
        }
    }

    public final void setTextById(int id, CharSequence tx) {
        TextView tv = findViewById(id);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(tx);
        }
    }

    public void setClickListener(int id, View.OnClickListener listener) {
        View clickable = findViewById(id);
        if (clickable != null) {
            clickable.setOnClickListener(listener);
        }
    }

    public final void setViewShown(int id, boolean shown) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The dialog reads these fields directly, and each setter returns the builder for chaining.
     * cancelable starts false, and transitionRes -1 means no explicit animation.
     */
    public static class Builder {
        public int themeRes;
        public int layoutRes;

        public int titleRes;
        public CharSequence title;

        public int positiveTextRes;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;

        public int negativeTextRes;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener negativeListener;

        public boolean cancelable;
        public int transitionRes = -1;
        /**
         * The default width comes from a dimension resource, so applyWidth runs unless width() is
         * given a value of 0 or less.
         */
        public int widthRes = Res.dimen("thee_dialog_width_normal");

        public Builder() {
            this.cancelable = false;
            this.themeRes = Res.style("thee.Theme.Dialog.Base");
        }

        public Builder width(int widthRes) {
            this.widthRes = widthRes;
            return this;
        }

        public Builder theme(int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder layout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder transition(int transitionRes) {
            this.transitionRes = transitionRes;
            return this;
        }

        /**
         * The int overloads store resource ids and the CharSequence overloads store text; both may
         * be set, and ActionDialog prefers non-empty text.
         */
        public Builder positiveButton(int positiveText, DialogInterface.OnClickListener positiveListener) {
            this.positiveTextRes = positiveText;
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder positiveButton(CharSequence positiveText, DialogInterface.OnClickListener positiveListener) {
            this.positiveText = positiveText;
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder negativeButton(int negativeText, DialogInterface.OnClickListener negativeListener) {
            this.negativeTextRes = negativeText;
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder negativeButton(CharSequence negativeText, DialogInterface.OnClickListener negativeListener) {
            this.negativeText = negativeText;
            this.negativeListener = negativeListener;
            return this;
        }
    }
}
