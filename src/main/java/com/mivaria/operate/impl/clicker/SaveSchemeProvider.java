package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.click.QuitDialog;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.DefaultTextWatcher;

public class SaveSchemeProvider {
    /**
     * Static, so it is shared across all instances and controller calls.
     */
    public static boolean schemeSaved;
    public static int MODE_UP = 1;
    public static int MODE_DOWN = 2;
    public QuitDialog quitDialog;
    public boolean saveAfter;
    public int saveMode;
    public boolean dragSave;

    public void saveSchemeDialog(boolean saveAfter, int saveMode, boolean showQuitDialog, boolean dragSave) {
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        if (scheme == null) return;
        // MODE_UP needs at least 1 spot; other modes need at least 3, since the size must exceed
        // minSize (for example 2 spots with MODE_DOWN is refused).
        int minSize = 2;
        if (saveMode == MODE_UP) {
            minSize = 0;
        }
        this.dragSave = dragSave;
        if (GameTool.getInstance().getClicker().getEventProvider().getEvents().size() <= minSize) {
            DLLToast.showToastResource(Res.string("thee_ope_clicker_scheme_save_unless"));
            return;
        }

        // A named scheme whose name is marked modified is saved directly, and only if something
        // changed. Otherwise the name dialog opens.
        if (!TextUtils.isEmpty(GameTool.getInstance().getClicker().getEventProvider().getScheme().displayName) && GameTool.getInstance().getClicker().isNameModified()) {
            if (GameTool.getInstance().getClicker().isModified()) {
                // The direct path keeps saveAfter and saveMode in this lambda. Only the dialog
                // path stores them in fields for SaveSchemeDialog.
                SchemeManage.save(null, null, result -> {
                    if (result.success() && saveAfter) {
                        if (saveMode == MODE_UP) {
                            GameTool.getInstance().getClicker().stopClickSession(true);
                        } else if (saveMode == MODE_DOWN) {
                            GameTool.getInstance().getClicker().stopRecording( true);
                        }
                        if (dragSave) {
                            ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_save_drag"));
                        }
                    } else {
                        // A -2 result falls back to the name dialog, without the quit dialog.
                        if (result.code() == -2) {
                            new SaveSchemeDialog(DLLImplApk.singleton().getProvider().gameActivity(), new AbsDialog.Builder(), false).show();
                        }
                    }
                }, true, true);
            } else {
                DLLToast.showToastResource(Res.string("thee_ope_clicker_execute_no_modify"));
            }
        } else {
            this.saveAfter = saveAfter;
            this.saveMode = saveMode;
            new SaveSchemeDialog(DLLImplApk.singleton().getProvider().gameActivity(), new AbsDialog.Builder(), showQuitDialog).show();
        }
    }

    /**
     * "Exit" ends the session for the mode without saving. "Exit and save" opens the save flow
     * with showQuitDialog true, so cancelling naming comes back here.
     */
    public void showQuitDialog(int mode, boolean dragSave) {
        this.dragSave = dragSave;
        this.saveMode = mode;
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .setLayout(Res.layout("thee_ope_impl_clicker_dialog_confirm_layout"))
                .setNegativeButton(Res.string("thee_ope_clicker_click_exit"), (dialog, which) -> {
                    if (mode == MODE_UP) {
                        GameTool.getInstance().getClicker().stopClickSession(true);
                    } else if (mode == MODE_DOWN) {
                        GameTool.getInstance().getClicker().stopRecording( true);
                    }
                    dialog.dismiss();
                    ImplEventReport.reportFloatClick(Res.string("thee_ope_clicker_drag_close"));
                });
        builder.setPositiveButton(Res.string("thee_ope_clicker_click_exit_save"), (dialog, which) -> {
            dialog.dismiss();
            saveSchemeDialog(true, mode, true, dragSave);
        });

        // Kept in a field so a successful save in SaveSchemeDialog can dismiss it.
        this.quitDialog = new QuitDialog(DLLImplApk.singleton().getProvider().gameActivity(), builder, Res.string("thee_ope_clicker_click_exit_sure")) {
            @Override
            public void bindMessage() {
                super.bindMessage();
                // the close icon only dismisses the dialog
                findViewById(Res.id("thee_ope_clicker_confirm_delete")).setOnClickListener(view -> dismiss());
            }
        };
        this.quitDialog.show();
    }

    public class SaveSchemeDialog extends AbsDialog {
        public final boolean showQuitDialog;

        public SaveSchemeDialog(Activity context, Builder builder, boolean showQuitDialog) {
            super(context, builder.setWidthRes(Res.dimen("thee_ope_impl_dialog_width_normal"))
                    .setLayout(Res.layout("thee_ope_clicker_click_save_dialog")));
            this.showQuitDialog = showQuitDialog;
        }

        @Override
        public void bindMessage() {
            inflateStub(Res.id("thee_ope_impl_id_stub_negative_container"));
            inflateStub(Res.id("thee_ope_impl_id_stub_positive_container"));
            setViewText(Res.id("thee_ope_impl_id_tv_negative"), Res.string("thee_ope_impl_action_cancel"));
            setViewText(Res.id("thee_ope_impl_id_tv_positive"), Res.string("thee_ope_impl_action_confirm"));
            setViewClickListener(Res.id("thee_ope_impl_id_tv_negative"), v -> {
                dismiss();
                if (showQuitDialog) {
                    showQuitDialog(saveMode, dragSave);
                }
            });
            EditText et = findViewById(Res.id("thee_ope_clicker_save_scheme_et"));
            et.setText(GameTool.getInstance().getClicker().getEventProvider().getScheme().displayName);
            setViewClickListener(Res.id("thee_ope_impl_id_tv_positive"), new View.OnClickListener() {
                // Per-listener, so taps within 1000 ms of the last accepted tap are ignored and
                // one dialog cannot send duplicate saves.
                public long lastClickTime = 0;

                @Override
                public void onClick(View v) {
                    // A blank name is refused, but the untrimmed text is what gets saved.
                    if (et.getText().toString().trim().equals("")) {
                        DLLToast.showToastResource(Res.string("thee_ope_clicker_scheme_name_not_empty"));
                        return;
                    }
                    final long currentTime = SystemClock.elapsedRealtime();
                    if (currentTime - lastClickTime > 1000) {
                        lastClickTime = currentTime;
                        String oldScheme = GameTool.getInstance().getClicker().getEventProvider().getScheme().displayName;
                        // Set before saving so the request carries the new name. It is put back on
                        // failure if a scheme is still loaded.
                        GameTool.getInstance().getClicker().getEventProvider().getScheme().displayName = String.valueOf(et.getText());
                        SchemeManage.save(null, null, result -> {
                            if (result.success()) {
                                if (quitDialog != null) {
                                    quitDialog.dismiss();
                                }

                                SaveSchemeDialog.this.dismiss();
                                // dragSave ends the session even when saveAfter is false.
                                if (saveAfter || dragSave) {
                                    if (saveMode == MODE_UP) {
                                        GameTool.getInstance().getClicker().stopClickSession(true);
                                    } else if (saveMode == MODE_DOWN) {
                                        GameTool.getInstance().getClicker().stopRecording(true);
                                    }
                                }
                                if (dragSave) {
                                    ImplEventReport.reportFloatClick(Res.string("thee_ope_event_clicker_str_save_drag"));
                                }
                            } else {
                                if (GameTool.getInstance().getClicker().getEventProvider().getScheme() != null) {
                                    GameTool.getInstance().getClicker().getEventProvider().getScheme().displayName = oldScheme;
                                }
                            }
                        }, true, true);
                    }
                }
            });

            TextView tv = findViewById(Res.id("thee_ope_clicker_save_scheme_tv"));
            // Shows the current name length, and the watcher below keeps it up to date.
            tv.setText(DLLRes.getString(Res.string("thee_ope_clicker_click_scheme_name_change"), et.getText().length()));
            et.addTextChangedListener(new DefaultTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    tv.setText(DLLRes.getString(Res.string("thee_ope_clicker_click_scheme_name_change"), s.length()));
                }
            });
        }

        public final void hideKeyboard() {
            EditText editText = findViewById(Res.id("thee_ope_clicker_save_scheme_et"));
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        @Override
        public void dismiss() {
            // Hides the keyboard first, while the field is still attached to the window.
            hideKeyboard();
            super.dismiss();
        }

        @Override
        public void onStart() {
            super.onStart();
            EditText et = findViewById(Res.id("thee_ope_clicker_save_scheme_et"));
            // Set in onStart, so every show replaces the field's filters.
            et.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Room left under the 12-char cap, counting the replaced range as free. For
                    // example, 10 chars with 2 replaced gives 12 - 8 = 4.
                    int keep = 12 - (dest.length() - (dend - dstart));
                    if (keep <= 0) {
                        return "";
                    } else if (keep >= end - start) {
                        for (int idx = start; idx < end; idx++) {
                            String faceSource = Character.toString(source.charAt(idx));
                            // Only digits, ASCII letters and the CJK range U+4E00 to U+9FA5 are
                            // allowed. One other char in the accepted part rejects the whole
                            // input.
                            if (!(faceSource.matches("[\\u4E00-\\u9FA5a-zA-Z0-9]+"))) {
                                return "";
                            }
                        }
                        return null;
                    } else {
                        int lastIndex = start + keep;
                        for (int index = start; index < lastIndex; index++) {
                            String faceSource = Character.toString(source.charAt(index));
                            if (!(faceSource.matches("[\\u4E00-\\u9FA5a-zA-Z0-9]+"))) {
                                return "";
                            }
                        }
                        // Over-long input is cut to the first keep chars.
                        return source.subSequence(start, lastIndex);
                    }
                }
            }});
            // Selecting all lets typing replace the current name.
            et.selectAll();
            et.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Delayed 100 ms so the keyboard request comes after the dialog window is shown.
            et.postDelayed(() -> {
                final InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
                }
            }, 100);
        }

        @Override
        public void bindContent() {
            applyDialogWidth();
        }
    }
}
