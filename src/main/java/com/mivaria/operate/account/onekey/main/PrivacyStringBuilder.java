/*
 * Builds the styled privacy text for a LoginUiModel. formatText fills the holder's format with
 * each content's name, using the literal format or, when that is null, the string resource.
 * createSpannable then finds each name in the result, colours it and, for Privacy entries,
 * attaches a clickable span made by createPrivacySpan. Subclasses supply getActivity to find the
 * host activity from the clicked view and onPrivacyClick to act on the click; both are called only
 * from the span's onClick.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;

public abstract class PrivacyStringBuilder {

    /**
     * 点击隐私协议回调
     */
    public abstract void onPrivacyClick(Activity activity, PrivacySpannableHolder.Privacy privacy);

    /**
     * 获取点击的Activity
     */
    public abstract Activity getActivity(View widget);

    /**
     * Example: format "Read %s and %s" with names "Terms" and "Policy" gives "Read Terms and
     * Policy", so "Terms" is spanned over 5..10 and "Policy" over 15..21. Spans are placed by text
     * search, not by argument position.
     */
    public SpannableStringBuilder createSpannable(LoginUiModel model) {
        PrivacySpannableHolder holder = model.getPrivacyHolder();
        String content = formatText(holder);
        SpannableStringBuilder span = new SpannableStringBuilder(content);
        try {
            for (PrivacySpannableHolder.Content it : holder.getContents()) {

                final String name = it.getName();
                // indexOf finds the first occurrence, so a name that also appears earlier in the
                // text, or inside another name, is spanned at that earlier spot. A name that is
                // not found gives -1, setSpan throws, and the catch below ends the loop, leaving
                // later entries unstyled.
                final int index = content.indexOf(name);

                // 设置前景色
                if (it.getColor() != 0) {
                    // A colour of zero adds no colour span, so the text keeps its default colour.
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(it.getColor());
                    // EXCLUSIVE_INCLUSIVE lets text inserted right after the name extend the span.
                    span.setSpan(colorSpan, index, index + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                // 设置隐私协议点击
                if (it instanceof PrivacySpannableHolder.Privacy) {
                    // Only Privacy entries become clickable; plain Content entries can only be
                    // coloured.
                    PrivacySpan ps = createPrivacySpan((PrivacySpannableHolder.Privacy) it);
                    span.setSpan(ps, index, index + name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return span;
    }

    /**
     * Each span captures its own Privacy entry. On a click it gets the activity through
     * getActivity and skips the callback when AlChecker rejects that activity. Exceptions from
     * onPrivacyClick are printed and never leave the click dispatch.
     */
    public final PrivacySpan createPrivacySpan(final PrivacySpannableHolder.Privacy privacy) {
        return new PrivacySpan() {
            @Override
            public void onClick(View widget) {
                Activity activity = PrivacyStringBuilder.this.getActivity(widget);
                if (AlChecker.isActivityValid(activity)) {
                    try {
                        PrivacyStringBuilder.this.onPrivacyClick(activity, privacy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public final String formatText(PrivacySpannableHolder holder) {
        PrivacySpannableHolder.Content[] list = holder.getContents();
        String[] args = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            args[i] = list[i].getName();
        }
        String format = holder.getFormat();
        // The literal format wins when it is set; otherwise the resource is formatted with the
        // same arguments, in content order.
        return format != null ? String.format(format, (Object[]) args) : Res.getString(holder.getFormatRes(), (Object[]) args);
    }

    public abstract static class PrivacySpan extends ClickableSpan {
        /**
         * The private constructor means only code nested in PrivacyStringBuilder, such as the
         * anonymous span in createPrivacySpan, can subclass this span.
         */
        private PrivacySpan() {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so ClickableSpan's default link colour and underline are not
            // applied; the colour comes only from the ForegroundColorSpan added in
            // createSpannable.
            ds.setUnderlineText(false);
        }
    }

}
