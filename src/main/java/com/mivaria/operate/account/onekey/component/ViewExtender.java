/*
 * Wires click listeners onto extra views inside a layout. attachExtendViews looks up the
 * extend-view container in an activity and passes it to bindExtendViews, which finds each holder's
 * view by id and makes it focusable and clickable.
 */
package com.mivaria.operate.account.onekey.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.support.Res;

public class ViewExtender {

    public static void attachExtendViews(Activity activity, LoginUiModel.ExtendViewHolder[] extendViews) {
        ViewGroup root = activity.findViewById(Res.id("ct_account_extend_view_container"));
        bindExtendViews(root, extendViews);
    }

    public static boolean bindExtendViews(ViewGroup rootView, LoginUiModel.ExtendViewHolder[] views) {
        // Returns false only when there is no root or no holders. Null holders, views not found
        // and holders without a listener are skipped, and the result is still true.
        if (rootView != null && views != null && views.length > 0) {
            for (LoginUiModel.ExtendViewHolder holder : views) {
                if (holder == null) continue;
                View view = rootView.findViewById(holder.viewId);
                if (view != null && holder.clickListener != null) {
                    view.setFocusable(true);
                    view.setClickable(true);
                    view.setOnClickListener(holder.clickListener);
                }
            }
            return true;
        }
        return false;
    }

}
