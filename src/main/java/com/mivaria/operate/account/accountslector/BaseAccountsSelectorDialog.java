/*
 * Shows a dialog that lists saved accounts so the user can pick one to log in with, add a new one,
 * switch out through logout, or read an explanation of the list. setupMessage wires the nickname,
 * the three buttons and the account rows from the current AccountsModel, and reorderAccounts swaps
 * in a reordered model and rebuilds the rows. Subclasses supply how each row is bound and the
 * corner radius used to place a one-time tip bubble over the first row. A broadcast receiver
 * registered in the constructor lets other code close the dialog, and dismiss unregisters it.
 */
package com.mivaria.operate.account.accountslector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.persist.SdkPreference;

public abstract class BaseAccountsSelectorDialog extends ActionDialog {
    /**
     * Preference key that records whether the tip bubble has ever been shown; once it is true,
     * showTipBubble returns immediately.
     */
    public static final String SHOW_POPUP_STATUS_KEY = "KEY_SHOW_POPUP_WINDOW_STATUS";

    /**
     * Not final because reorderAccounts replaces it with a reordered copy before rebuilding the
     * rows.
     */
    public AccountsModel accounts;
    public final AccountsModel.AccountEntity lastLoginEntry; // 用户上次登录 app 的信息
    public final PlatformUserInfoEntity userInfo;
    public final String accountKey;

    public BroadcastReceiver closeReceiver;
    /**
     * The game id is appended so the close broadcast only matches selector dialogs built with the
     * same game id.
     */
    public static final String CLOSE_ACTION = "close.accounts.selector.dialog"
            + TheeOperate.getOptions().getGameId();

    public BaseAccountsSelectorDialog(Activity activity, AbsDialog.Builder builder,
                                      String key, PlatformUserInfoEntity userInfo, AccountsModel accounts,
                                      AlListener<Void> finishListener) {
        super(activity, builder);
        LoginPresenter.getInstance().setFinishListener(finishListener);
        this.accountKey = key;
        this.accounts = accounts;
        lastLoginEntry = accounts.findLastLoginEntity();
        // Marks the last-login entry as last entered only when it has a nonzero login time;
        // reorderAccounts later reads this flag to decide which row keeps it.
        lastLoginEntry.setLastEntered(lastLoginEntry.getLastLoginAt() != 0L);
        this.userInfo = userInfo;
        setOwnerActivity(activity);

        // Registered here, before the dialog is shown, so a close broadcast can arrive even before
        // show.
        registerCloseReceiver();
    }

    /**
     * A null activity is ignored; otherwise every open selector with the same game id receives the
     * broadcast and dismisses itself.
     */
    public static void sendCloseBroadcast(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.sendBroadcast(new Intent(CLOSE_ACTION));
    }

    public final void showTipBubble(View anchor) {
        boolean show = SdkPreference.get(SHOW_POPUP_STATUS_KEY, false);
        if (show) {
            return;
        }

        // Posting to the anchor defers the work until the rows have gone through a layout pass, so
        // the measured heights used for the offset are available.
        anchor.post(() -> {
            LayoutInflater inflater = (LayoutInflater) getOwnerActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View popView = inflater.inflate(
                    Res.layout("thee_ope_account_default_selector_tip_bubble"), null);
            PopupWindow popupWindow = new PopupWindow(popView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            popupWindow.setFocusable(false);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setAnimationStyle(android.R.style.Animation_Toast);

            // The vertical offset stacks the switch row height, the add row height and the
            // subclass corner radius, placing the bubble just below those rows near the first
            // account.
            int offset = findViewById(Res.id("thee_ope_account_selector_ll_switch"))
                    .getMeasuredHeight()
                    + findViewById(Res.id("thee_ope_account_selector_ll_add")).getMeasuredHeight()
                    + getCornerRadius();

            // The flag is saved before the popup shows, so the bubble appears at most once even if
            // the dialog is rebuilt or closed during the delay.
            SdkPreference.set(SHOW_POPUP_STATUS_KEY, true);
            popupWindow.showAtLocation(anchor, Gravity.START | Gravity.TOP, Res.dip2px(75.0F), offset);
            // The bubble hides itself after three seconds unless the user has already dismissed it
            // by touching outside.
            anchor.postDelayed(() -> {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }, 3000L);
        });
    }

    @Override
    public void dismiss() {
        // The receiver is cleared after unregistering, so a second dismiss, such as one triggered
        // by the receiver itself, skips unregistering again.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.dismiss();
    }

    @Override
    public void setupMessage() {
        // Order only affects setup; refreshList(false) appends rows without clearing, so it relies
        // on the list container starting empty.
        setupNick();
        setupSwitchButton();
        setupTipButton();
        setupAddButton();
        refreshList(false);
    }

    public abstract void bindAccountItem(LinearLayout linearLayout, View itemRoot,
                                  AccountsModel.AccountEntity item);

    public abstract int getCornerRadius();

    public final void setupAddButton() {
        TextView tvAdd = findViewById(Res.id("thee_ope_account_selector_tv_add"));

        // At most ten accounts allow adding; with ten or more the button turns grey and a click
        // only shows the limit toast. enabled is captured here, so the button must be set up again
        // after the list changes.
        boolean enabled = accounts.size() < 10;
        tvAdd.setTextColor(Color.parseColor(enabled ? "#FF4F5B" : "#42000000"));
        tvAdd.setBackground(Res.getDrawable(enabled ? Res.drawable("thee_ope_account_ripple_select_border_radius")
                : Res.drawable("thee_ope_account_shape_select_border_no_enabled")));
        tvAdd.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The click is reported whether or not adding is allowed.
                EventId.EventAttribute.actionName = Res.getString(Res.string("thee_ope_event_id_login_account_create"));
                EventReport.reportAccountPopupClick();
                if (enabled) {
                    LoginPresenter.getInstance().addAccount(BaseAccountsSelectorDialog.this, accountKey);
                } else {
                    ActivityExt.toast(Res.string("thee_ope_account_add_limit"));
                }
            }
        });
    }

    public final void registerCloseReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CLOSE_ACTION);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Throwable is caught so a failing dismiss inside the broadcast callback
                    // cannot escape the receiver.
                    dismiss();
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }
        };
        ReceiverCompat.registerReceiver(closeReceiver, intentFilter);
    }

    public final void setupSwitchButton() {
        findViewById(Res.id("thee_ope_account_selector_iv_switch")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.sceneName = Res.getString(Res.string("thee_ope_event_id_login_account_select"));
                EventId.EventAttribute.actionName = Res.getString(Res.string("thee_ope_event_id_login_account_switch"));
                EventReport.reportAccountPopupClick();
                // The user center is closed and this dialog dismissed before logout, so neither
                // stays on screen over the next login flow.
                UserCenterNewHandler.dismissUserCenter(getOwnerActivity());
                dismiss();
                ApiAccount.logout();
            }
        });
    }

    public final void setupTipButton() {
        findViewById(Res.id("thee_ope_account_selector_iv_tip")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.actionName = Res.getString(Res.string("thee_ope_event_id_login_account_explain"));
                EventReport.reportAccountPopupClick();
                // On success a separate tip dialog shows the returned content and button text, and
                // its button only closes that dialog; on failure the result message is shown as a
                // toast.
                LoginPresenter.getInstance().queryAccountTips(tipsModelResult -> {
                    if (tipsModelResult.success()) {
                        ActionDialog tipDialog = new ActionDialog(getOwnerActivity(), new AbsDialog.Builder()
                                .layout(Res.layout("thee_ope_account_dialog_tip_layout"))
                                .positiveButton(tipsModelResult.data().getBtnText(), (di, which) -> di.dismiss())) {
                            @Override
                            public void setupMessage() {
                                ((TextView) findViewById(Res.id("thee_ope_account_tip_id_tv_content")))
                                        .setText(tipsModelResult.data().getContent());
                            }
                        };
                        tipDialog.show();
                    } else {
                        ActivityExt.toast(tipsModelResult.message());
                    }
                });
            }
        });
    }

    public final void setupNick() {
        ((TextView) findViewById(Res.id("thee_ope_account_selector_tv_nick")))
                .setText(userInfo.getNick());
    }

    @Override
    public void show() {
        super.show();
        // The exposure event is reported after the dialog is actually shown.
        EventReport.reportEvent("account_popup_exsopure");
    }

    /**
     * Example: accounts A, B, C with firstLoginAccount B become B, A, C, and B is checked. Any
     * entry equal to firstLoginAccount goes first, in original order. apps must hold at least one
     * entry, because get(0) is read after the loops.
     */
    public void reorderAccounts(String firstLoginAccount, AccountsModel apps) {
        // 排序：指定账号在前，其余在后
        AccountsModel resortApps = new AccountsModel();

        // 遍历整个列表，如果找到和有登录标志的账号时，将其设置为last_entered，优先将要展示的账号放到列表第一位
        for (int i = 0; i < apps.size(); i++) {
            AccountsModel.AccountEntity entity = apps.get(i);
            // Only the entry matching the constructor's last-login account keeps the last-entered
            // flag, and only if that flag was set there; every other entry has it cleared.
            boolean isLastEnter = entity.getAccount().equals(lastLoginEntry.getAccount())
                    && lastLoginEntry.isLastEntered();
            entity.setLastEntered(isLastEnter);
            if (entity.getAccount().equals(firstLoginAccount)) {
                resortApps.add(entity);
            }
        }

        // 再将上述账号对象以外的账号加入到列表中
        for (AccountsModel.AccountEntity added : apps) {
            if (!added.getAccount().equals(firstLoginAccount)) {
                resortApps.add(added);
            }
        }
        // The first entry is marked checked; other entries keep whatever checked state they
        // already had.
        resortApps.get(0).setChecked(true);
        this.accounts = resortApps;
        // 重新进行绑定
        setupAddButton();
        refreshList(true);
    }

    public final void refreshList(boolean isReordered) {
        LinearLayout selectorLl = findViewById(Res.id("thee_ope_account_selector_ll"));
        if(isReordered){
            // Only a reorder clears old rows; the first setup call starts from an empty container
            // and skips this.
            selectorLl.removeAllViews();
        }
        for (int index = 0; index < accounts.size(); index++) {
            @SuppressLint("InflateParams") View itemRoot = LayoutInflater.from(getOwnerActivity()).inflate(
                    Res.layout("thee_ope_account_selector_dialog_item"), null);
            AccountsModel.AccountEntity entry = accounts.get(index);
            bindAccountItem(selectorLl, itemRoot, entry);
            selectorLl.addView(itemRoot);
            itemRoot.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    EventId.EventAttribute.actionName = Res.getString(Res.string("thee_ope_event_id_login_account_select_account"));
                    EventReport.reportAccountPopupClick();
                    // The row's account is captured per row, so each click logs in with the
                    // account shown on that row.
                    LoginPresenter.getInstance().completeAccountLogin(getOwnerActivity(),
                            accountKey, entry.getAccount());
                }
            });
            // The bubble is requested for the first row every time, but the stored preference
            // makes it show only once.
            if (index == 0) {
                // 第一条账号上显示提示气泡
                View tag = itemRoot.findViewById(Res.id("thee_ope_account_selector_item_ll_default"));
                showTipBubble(tag);
            }
            // For a single account, index 0 is also the last, so that row gets both the bubble and
            // zero padding.
            if (index == accounts.size() - 1) {
                // 最后一条去掉内边距
                View container =
                        itemRoot.findViewById(Res.id("thee_ope_account_selector_item_rl_container_all"));
                container.setPadding(0, 0, 0, 0);
            }
        }
    }
}
