/*
 * Shows the standard account picker, reusing BaseAccountsSelectorDialog with its own layout, the
 * medium width and the translucent theme. Each row is bound by an anonymous AccountSelectorAdapter
 * that uses the plain last-entered text. The dialog gives the base class a 3dp corner radius.
 * Unlike AccountChangeDialog it does not override setupMessage, so cancel and close behaviour come
 * from the base class.
 */
package com.mivaria.operate.account.accountslector;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

/**
 * 账号选择器
 */
public class AccountSelectorDialog extends BaseAccountsSelectorDialog {

    public AccountSelectorDialog(Activity activity, String type, PlatformUserInfoEntity userInfoEntity, AccountsModel accounts, AlListener<Void> listener) {
        super(
            activity,
            new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_selector_dialog"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")),
            type,
            userInfoEntity,
            accounts,
            listener);
    }

    @Override
    public void bindAccountItem(LinearLayout parent, View itemView, AccountsModel.AccountEntity entity) {
        // No reference to the adapter is kept, because it binds the row inside its constructor.
        new AccountSelectorAdapter(parent, itemView, accountKey, entity) {
            @Override
            public int getLastEnterText() {
                return Res.string("thee_ope_account_selector_item_last_enter");
            }
        };
    }

    @Override
    public int getCornerRadius() {
        // Returns 3dp converted to pixels.
        return Res.dip2px(3);
    }
}
