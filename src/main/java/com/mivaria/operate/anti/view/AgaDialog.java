/*
 * Shows a configurable notice dialog whose title, tips and "remaining time" texts can carry a
 * %before_start% placeholder that is filled with a live countdown. buildDialog supplies the
 * layout, width and two buttons to the base constructor, and setupMessage then fills the texts,
 * optional detail row and dim level. The first of applyTitleAndContent and updateRemainingTime
 * that needs a countdown starts one shared TimeMachine task; later calls reuse it. On each tick
 * the task rewrites one view, and when the threshold is reached it stops itself and reports the
 * dialog to the listener. dismiss is deferred and also tears the countdown down.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class AgaDialog extends ActionDialog implements AlListener<String> {

    /**
     * Set together with conditionTask in startCountdown and cleared together in stopCountdown. A
     * non-null value means a countdown already owns this dialog.
     */
    public TimeMachine timeMachine;

    public TimeMachine.AbsoluteConditionTask conditionTask;

    public final AgaDialogEntity entity;
    public final View.OnClickListener clickListener;

    /**
     * Receives this dialog once the countdown threshold is reached.
     */
    public final AlListener<Dialog> listener;

    public AgaDialog(Activity activity,
                     AgaDialogEntity entity,
                     View.OnClickListener clickListener,
                     DialogInterface.OnClickListener firstButtonListener,
                     DialogInterface.OnClickListener secondButtonListener,
                     AlListener<Dialog> listener) {
        // buildDialog is static because it must run inside the super call, before any field here
        // is assigned.
        super(activity, buildDialog(entity, firstButtonListener, secondButtonListener));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
        this.entity = entity;
        this.listener = listener;
        this.clickListener = clickListener;

        // Logout happens as soon as the dialog is constructed, not when it is shown. It needs both
        // the global account switch and the entity flag.
        if (OperateProvider.getInstance().getConfigModel().accountConfig.enabled &&
                entity.isDoLogout()) {
            ApiAccount.logout();
        }
    }

    @Override
    public void dismiss() {
        // dismiss after a short delay, stopping the countdown first
        new Handler().postDelayed(() -> {
            // Stopping first keeps ticks from rewriting views of a dialog that is going away.
            // stopCountdown is a no-op when nothing runs, so repeated calls are harmless.
            stopCountdown();
            try {
                super.dismiss();
            } catch (Throwable ignore) {

            }
        }, 800L);
    }

    @Override
    public void setupMessage() {
        final String placeholder = "%before_start%";

        CharSequence negativeText = entity.getFirstButtonText();
        CharSequence positiveText = entity.getSecondButtonText();
        // With neither button text there is no button row, so the parent layout gets a 20 dp
        // bottom padding instead.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            View llParent = findViewById(Res.id("thee_ope_aga_id_fll_parent"));
            llParent.setPadding(0, 0, 0, Res.dip2px(20.0F));
        }

        // Order matters: startCountdown ignores calls once a countdown exists. The title and tips
        // therefore get the countdown before the remaining-time row does.
        applyTitleAndContent(placeholder);

        updateRemainingTime(placeholder);

        TextView tvDetail = findViewById(Res.id("thee_ope_aga_id_tv_detail"));
        // A missing link is treated as an empty name, which leaves the detail row untouched, so
        // its layout default visibility applies.
        CharSequence detailText = entity.getLink() == null ? "" : entity.getLink().getName();
        if (!TextUtils.isEmpty(detailText)) {
            tvDetail.setText(detailText);
            View llDetail = findViewById(Res.id("thee_ope_aga_id_ll_detail"));
            llDetail.setVisibility(View.VISIBLE);
            llDetail.setOnClickListener(clickListener);
        }
        setDimAmount(entity.getTransparency());
    }

    /**
     * Both references must be non-null to stop anything. Nulling them afterwards lets a later
     * startCountdown create a fresh TimeMachine.
     */
    public final void stopCountdown() {
        if (timeMachine != null && conditionTask != null) {
            timeMachine.stop();
            timeMachine.removeTask(conditionTask);
            timeMachine = null;
            conditionTask = null;
        }
    }

    /**
     * Label taps from the AlignTextViews arrive here with the tapped URL as data and are handed to
     * the shared URL handler.
     */
    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleUrlClick(getOwnerActivity(), result.data());
    }

    /**
     * Fills the title from the entity content and the secondary text from the tips, substituting
     * the initial countdown label for the placeholder.
     */
    public final void applyTitleAndContent(String placeholder) {
        String content = entity.getContent();
        long beforeStart = entity.getBeforeStart();
        String timeFormat = entity.getBeforeStartFormat();
        String tips = entity.getTips();

        AlignTextView alignTextViewTitle = findViewById(Res.id("thee_ope_aga_id_atv_title"));
        AlignTextView alignTextViewContent = findViewById(Res.id("thee_ope_aga_id_atv_content"));

        String titleText = content;
        if (!TextUtils.isEmpty(content) && content.contains(placeholder)) {
            // The placeholder contains no regex metacharacters, so replaceAll matches it
            // literally.
            titleText = content.replaceAll(placeholder, formatCountdown(beforeStart, timeFormat));
        }
        alignTextViewTitle.setContent(titleText, Res.color("thee_ope_color_666666"), 4, 15);
        // A live countdown only starts for a positive beforeStart whose text actually contains the
        // placeholder.
        if (beforeStart > 0 && !TextUtils.isEmpty(content) && content.contains(placeholder)) {
            startCountdown(null, alignTextViewTitle, beforeStart, content, placeholder);
        }

        String tipsText = tips;
        if (!TextUtils.isEmpty(tips) && tips.contains(placeholder)) {
            tipsText = tips.replaceAll(placeholder, formatCountdown(beforeStart, timeFormat));
        }
        alignTextViewContent.setContent(tipsText, Res.color("thee_ope_color_888888"), 3, 12);
        // If the title already started the countdown, this call returns immediately, so the tips
        // text then keeps its initial label.
        if (beforeStart > 0 && !TextUtils.isEmpty(tips) && tips.contains(placeholder)) {
            startCountdown(null, alignTextViewContent, beforeStart, tips, placeholder);
        }

        // Both views route label clicks to onFinished above.
        alignTextViewTitle.setOnALabelClick(this);
        alignTextViewContent.setOnALabelClick(this);
    }

    @Override
    public void setupContent() {
        // After the base setup, any URL spans in the button texts are replaced so that taps open
        // the URL through the shared handler.
        super.setupContent();
        CharSequence negativeText = entity.getFirstButtonText();
        CharSequence positiveText = entity.getSecondButtonText();
        if (!TextUtils.isEmpty(negativeText)) {
            TextView negativeButton = findViewById(Res.id("thee_id_tv_negative"));
            makeLinksClickable(negativeButton);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            TextView positiveButton = findViewById(Res.id("thee_id_tv_positive"));
            makeLinksClickable(positiveButton);
        }
    }

    /**
     * Drives the remaining-time row, whose title switches to the countdown title once beforeStart
     * drops below beforeStartCountdown.
     */
    public final void updateRemainingTime(String placeholder) {
        long beforeStart = entity.getBeforeStart();
        long beforeStartCountdown = entity.getBeforeStartCountdown();
        // Either value being zero or negative leaves the row untouched.
        if (beforeStart <= 0 || beforeStartCountdown <= 0) {
            return;
        }
        String beforeStartTitle = entity.getBeforeStartTitle();
        String beforeStartCountdownTitle = entity.getBeforeStartCountdownTitle();
        String beforeStartText = entity.getBeforeStartText();
        String beforeStartFormat = entity.getBeforeStartFormat();

        TextView tvRemainingTitle = findViewById(Res.id("thee_ope_aga_id_tv_remaining_title"));
        TextView tvRemainingTime = findViewById(Res.id("thee_ope_aga_id_tv_remaining_time"));
        // Example: beforeStart 300 and beforeStartCountdown 60 keep the normal title and pass it
        // to startCountdown so it can switch later. With beforeStart 30, the countdown title is
        // used at once and null is passed.
        boolean isBeforeStart = beforeStart >= beforeStartCountdown;
        if (!isBeforeStart) {
            beforeStartTitle = beforeStartCountdownTitle;
        }
        tvRemainingTitle.setVisibility(TextUtils.isEmpty(beforeStartTitle) ? View.GONE : View.VISIBLE);
        tvRemainingTitle.setText(Html.fromHtml(beforeStartTitle));
        tvRemainingTime.setVisibility(TextUtils.isEmpty(beforeStartText) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(beforeStartText)) {
            String remainingText = beforeStartText;
            if (beforeStartText.contains(placeholder)) {
                remainingText = beforeStartText.replaceAll(placeholder, formatCountdown(beforeStart, beforeStartFormat));
            }
            tvRemainingTime.setText(Html.fromHtml(remainingText));
            // With a title passed, onTick switches to beforeStartCountdownFormat near the end.
            // Without one, it keeps substituting the placeholder into beforeStartText.
            startCountdown(isBeforeStart ? tvRemainingTitle : null, tvRemainingTime, beforeStart, beforeStartText, placeholder);
        }
        // The container is shown when at least one of its two children is visible.
        boolean remainingVisible = tvRemainingTitle.getVisibility() == View.VISIBLE || tvRemainingTime.getVisibility() == View.VISIBLE;
        View llRemaining = findViewById(Res.id("thee_ope_aga_id_ll_remaining"));
        llRemaining.setVisibility(remainingVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Width switches to the medium dimension whenever tips are present.
     */
    public static AbsDialog.Builder buildDialog(AgaDialogEntity entity,
                                                DialogInterface.OnClickListener neg,
                                                DialogInterface.OnClickListener pos) {
        AbsDialog.Builder builder = new AbsDialog.Builder();
        return builder.layout(Res.layout("thee_ope_anti_aga_dialog"))
                .width(Res.dimen(TextUtils.isEmpty(entity.getTips()) ? "thee_dialog_width_normal" : "thee_dialog_width_medium"))
                .negativeButton(entity.getFirstButtonText(), (dialog, which) -> {
                    neg.onClick(dialog, which);
                    // After the caller's handler runs, a "switch_account" function on the first
                    // button marks the next login's referrer.
                    if (entity.getFirstButton().getFunc().equals("switch_account")) {
                        EventId.EventAttribute.loginReferrer = Res.getString(Res.string("thee_ope_event_id_login_fcm"));
                    }
                })
                .positiveButton(entity.getSecondButtonText(), (dialog, which) -> {
                    pos.onClick(dialog, which);
                    // This check also reads the first button's function, not the second's.
                    if (entity.getFirstButton().getFunc().equals("switch_account")) {
                        EventId.EventAttribute.loginReferrer = Res.getString(Res.string("thee_ope_event_id_login_fcm"));
                    }
                });
    }

    /**
     * Window attributes must be written back with setAttributes for the new dim level to take
     * effect.
     */
    public final void setDimAmount(float dimAmount) {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount = dimAmount;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Copies the current text into an editable span builder. The view is only changed when the
     * text holds at least one URLSpan.
     */
    public final void makeLinksClickable(TextView strBuilder) {

        CharSequence text = strBuilder.getText();
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        int end = text.length();
        URLSpan[] spans = stringBuilder.getSpans(0, end, URLSpan.class);
        if (spans.length > 0) {
            for (URLSpan span : spans) {
                replaceUrlSpan(stringBuilder, span);
            }
            strBuilder.setText(stringBuilder);
            // Transparent highlight avoids a tinted box on tap, and LinkMovementMethod is what
            // lets ClickableSpans receive touches.
            strBuilder.setHighlightColor(Res.getColor(android.R.color.transparent));
            strBuilder.setMovementMethod(LinkMovementMethod.getInstance());
            // Clearing the view's click listener means a tap is delivered through the link span,
            // not the button's own handler.
            strBuilder.setOnClickListener(null);
        }
    }

    public final void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The new span covers the whole text from 0 to its length, not just the original span's
        // range, so a tap anywhere opens this URL.
        int start = 0;
        int end = strBuilder.length();
        int spanFlags = strBuilder.getSpanFlags(span);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ALabelSupport.handleUrlClick(getOwnerActivity(), span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        strBuilder.setSpan(clickableSpan, start, end, spanFlags);
        strBuilder.removeSpan(span);
    }

    /**
     * Splits seconds into days, hours within the day, minutes within the hour and seconds.
     * Example: 90061 gives d=1, h=1, min=1, sec=1.
     */
    public final String formatCountdown(long seconds, String format) {
        long d = seconds / (24 * 60 * 60);
        long h = (seconds % (24 * 60 * 60)) / 3600;
        long min = (seconds % 3600) / 60;
        long sec = seconds % 60;
        // The split is computed first, but an empty or null format still yields an empty label.
        if (TextUtils.isEmpty(format)) {
            return "";
        }
        // A format without any of the four tokens is returned as-is, making it a fixed label.
        if (!format.contains("%day%") && !format.contains("%hour%") && !format.contains("%min%") && !format.contains("%sec%")) {
            return format;
        }

        String result = "";
        // Days are not folded into hours. For 90061 seconds, "%hour%:%min%" yields "1:1", not
        // "25:1".
        if (format.contains("%day%")) {
            result = format.replace("%day%", String.valueOf(d));
        }
        if (format.contains("%hour%")) {
            // An empty result means no earlier token was replaced yet, so substitution starts from
            // the raw format.
            if (result.isEmpty()) {
                result = format.replace("%hour%", String.valueOf(h));
            } else {
                result = result.replace("%hour%", String.valueOf(h));
            }
        }
        if (format.contains("%min%")) {
            if (result.isEmpty()) {
                result = format.replace("%min%", String.valueOf(min));
            } else {
                result = result.replace("%min%", String.valueOf(min));
            }
        }
        if (format.contains("%sec%")) {
            if (result.isEmpty()) {
                result = format.replace("%sec%", String.valueOf(sec));
            } else {
                result = result.replace("%sec%", String.valueOf(sec));
            }
        }
        return result;
    }

    /**
     * Creates at most one countdown per dialog. afterStart becomes the task's threshold in
     * seconds, and each tick rewrites view from content.
     */
    public final void startCountdown(final TextView title, final View view, long afterStart, final String content, final String placeholder) {
        // A later caller whose view differs from the first one's gets no live updates.
        if (timeMachine != null) {
            return;
        }
        timeMachine = new TimeMachine(1L);
        conditionTask = new TimeMachine.AbsoluteConditionTask(afterStart) {
            @Override
            public void onTick(boolean isSystemTimeChange, long realSystemTimeMillis, long sleepSec, long absInc) {
                AlLog.d("AbsoluteConditionTask {0} : Do task when threshold {1} sec reached, now sleepSec: {2} sec", hashCode(), threshold, sleepSec);

                long countdown;
                // On reaching the threshold, the task stops and notifies the listener. It then
                // still falls through, so the final tick redraws the label with 0.
                if (sleepSec >= threshold) {
                    stopCountdown();
                    //倒计时结束
                    listener.onFinished(new AlResult<>(AlResult.OK, AgaDialog.this));
                }

                // The remaining seconds can go negative if a tick arrives late, so every label
                // below clamps to 0.
                countdown = threshold - sleepSec;

                if (view instanceof AlignTextView) {

                    AlignTextView alignTextView = (AlignTextView) view;
                    // AlignTextViews are redrawn with the 666666 colour and size arguments 4 and
                    // 14 whichever view they are, using beforeStartFormat.
                    if (content.contains(placeholder)) {
                        String label = formatCountdown(countdown < 0 ? 0 : countdown, entity.getBeforeStartFormat());
                        String text = content.replaceAll(placeholder, label);
                        alignTextView.setContentAndRedraw(text, Res.color("thee_ope_color_666666"), 4, 14);
                    }
                } else if (view instanceof TextView) {

                    TextView textView = (TextView) view;
                    if (title != null) {
                        // Example: beforeStartCountdown 60 switches the title when countdown hits
                        // exactly 59. A tick that skips 59 leaves the old title.
                        if (countdown == entity.getBeforeStartCountdown() - 1) {
                            title.setText(entity.getBeforeStartCountdownTitle());
                        }
                        // Below the countdown window, the whole text is replaced by
                        // beforeStartCountdownFormat rather than substituted into content. Above
                        // it, the initial text stays.
                        if (countdown < entity.getBeforeStartCountdown()) {
                            String format = formatCountdown(countdown < 0 ? 0 : countdown, entity.getBeforeStartCountdownFormat());
                            textView.setText(Html.fromHtml(format));
                        }
                    } else if (content.contains(placeholder)) {
                        // Reached when no title was passed, that is when the dialog opened already
                        // inside the countdown window or for a plain placeholder text.
                        String text = content.replaceAll(placeholder, formatCountdown(countdown < 0 ? 0 : countdown, entity.getBeforeStartFormat()));
                        textView.setText(Html.fromHtml(text));
                    }

                }
            }
        };
        // The task is registered before the machine starts, so the first tick already sees it.
        timeMachine.addTask(conditionTask);
        timeMachine.start();
    }


}
