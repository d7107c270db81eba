/*
 * Edits one spot's settings inside a confirm dialog and writes them back to that event. The
 * constructor puts the layout, the title "#number" and the buttons on the builder. bindMessage
 * replaces the message text with three label-and-number rows prefilled from the event, and
 * confirming calls apply, which reads the rows and marks the clicker modified. The event is looked
 * up by index on each call rather than kept, so it follows the event list as it stands at that
 * moment.
 */
package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.support.app.ActionDialog;
import com.mivaria.operate.support.Res;

import java.util.List;

/**
 * 长按点位弹出的设置：该点位（编号 number，即第 number - 1 个事件）的点击次数、按压时长与点击间隔。
 * 关闭后其它点位才可再次长按（{@link ClickCircleView#dialogShown}）。
 */
public class SetContactDialog extends ActionDialog {

    public static final String LABEL_CLICK_REPEAT = "点击次数";
    public static final String LABEL_PRESS_DURATION = "按压时长(ms)";
    public static final String LABEL_CLICK_INTERVAL = "点击间隔(ms)";

    public final int number;
    public EditText repeatInput;
    public EditText pressInput;
    public EditText intervalInput;

    public SetContactDialog(Activity activity, AbsDialog.Builder builder, int number) {
        super(activity, builder.setLayout(Res.layout("thee_ope_impl_clicker_dialog_confirm_layout"))
                .setTitle("#" + number)
                .setNegativeButton(Res.string("thee_ope_impl_action_cancel"), (dialog, which) -> dialog.dismiss()));
        this.number = number;
        builder.setPositiveButton(Res.string("thee_ope_impl_action_confirm"), (dialog, which) -> {
            apply();
            dialog.dismiss();
        });
        // Every way the dialog closes, whether cancel, confirm, the close icon or back, clears the
        // flag so another spot can open its dialog.
        setOnDismissListener(dialog -> ClickCircleView.dialogShown = false);
    }

    public final TouchEvent getEvent() {
        List<TouchEvent> events = GameTool.getInstance().getClicker().getEventProvider().getEvents();
        // Numbers start at 1, so number 3 reads events.get(2). A number of 0, or one past the end
        // of the list, gives null.
        int index = number - 1;
        return index >= 0 && index < events.size() ? events.get(index) : null;
    }

    @Override
    public void bindMessage() {
        View close = findViewById(Res.id("thee_ope_clicker_confirm_delete"));
        if (close != null) {
            // the close icon only dismisses the dialog
            close.setOnClickListener(view -> dismiss());
        }
        TouchEvent event = getEvent();
        // With no event nothing is built, so repeatInput stays null and apply later does nothing.
        if (event == null) return;
        inflateStub(Res.id("thee_ope_impl_component_stub_msg_view"));
        TextView message = findViewById(Res.id("thee_ope_impl_component_tv_message"));
        if (message == null) return;
        LinearLayout form = new LinearLayout(getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        repeatInput = addRow(form, LABEL_CLICK_REPEAT, event.clickRepeat);
        pressInput = addRow(form, LABEL_PRESS_DURATION, event.pressDuration);
        intervalInput = addRow(form, LABEL_CLICK_INTERVAL, event.clickInterval);
        ViewGroup parent = (ViewGroup) message.getParent();
        // The form is added right after the message in the same parent, and the message is hidden,
        // so the form takes its place.
        parent.addView(form, parent.indexOfChild(message) + 1);
        message.setVisibility(View.GONE);
    }

    public final EditText addRow(LinearLayout form, String label, int value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The padding is 8dp left and right and 4dp top and bottom. The label and the input each
        // get half the row, through weight 1 with width 0.
        int padding = DLLRes.dip2px(8);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        TextView name = new TextView(getContext());
        name.setText(label);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(value));
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        form.addView(row);
        return input;
    }

    /**
     * 空白的项保持原值；点击次数至少 1，时长与间隔不小于 0
     */
    public final void apply() {
        TouchEvent event = getEvent();
        if (event == null || repeatInput == null) return;
        // Clamping runs after parsing. A typed "0" click count becomes 1, and a blank field keeps
        // the old value.
        event.clickRepeat = Math.max(1, read(repeatInput, event.clickRepeat));
        event.pressDuration = Math.max(0, read(pressInput, event.pressDuration));
        event.clickInterval = Math.max(0, read(intervalInput, event.clickInterval));
        // The clicker is marked modified even when no value actually changed.
        GameTool.getInstance().getClicker().setModified(true);
    }

    public static int read(EditText input, int fallback) {
        String text = input.getText().toString().trim();
        // Empty or whitespace-only text returns the fallback. Text that does not parse, such as
        // "3000000000", which is above Integer.MAX_VALUE, also returns the fallback.
        if (TextUtils.isEmpty(text)) return fallback;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
