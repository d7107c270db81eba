/*
 * Shows the account picker that opens from the account centre. It reuses
 * BaseAccountsSelectorDialog with its own layout and an 18dp corner. Each row is bound by an
 * anonymous AccountSelectorAdapter, whose only override chooses the last-entered label text.
 * setupMessage extends the base setup so that the back key or the close button closes the dialog,
 * but a touch outside it does not.
 */
package com.mivaria.operate.account.accountslector;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 进入账号中心的-选择账号弹框
 */
public class AccountChangeDialog extends BaseAccountsSelectorDialog {

    /**
     * The builder sets the layout, the medium width and the translucent theme. The type, user
     * info, accounts and listener go to the base class unchanged.
     */
    public AccountChangeDialog(Activity activity, String type, PlatformUserInfoEntity userInfoEntity, AccountsModel accounts, AlListener<Void> listener) {
        super(
            activity,
            new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_selector_uc_dialog"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")),
            type,
            userInfoEntity,
            accounts,
            listener);
    }

    @Override
    public void bindAccountItem(LinearLayout parent, View itemView, AccountsModel.AccountEntity entity) {
        // accountKey comes from the base dialog and is what the adapter receives as its type. The
        // adapter later sends it with the default-account request. The adapter does all its
        // binding in its constructor, so the instance is not kept.
        new AccountSelectorAdapter(parent, itemView, accountKey, entity) {
            @Override
            public int getLastEnterText() {
                return Res.string("thee_ope_account_selector_item_last_enter_uc");
            }
        };
    }

    @Override
    public void setupMessage() {
        super.setupMessage();
        // Cancelable lets the back key close the dialog, while the next line still stops a touch
        // outside from closing it.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // The close button is looked up after super.setupMessage() has run, and it dismisses this
        // dialog directly.
        findViewById(Res.id("thee_ope_account_selector_close")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                AccountChangeDialog.this.dismiss();
            }
        });
    }

    @Override
    public int getCornerRadius() {
        // Returns pixels, converting 18dp through Res.dip2px; AccountSelectorDialog returns 3dp
        // instead.
        return Res.dip2px(18);
    }
}
