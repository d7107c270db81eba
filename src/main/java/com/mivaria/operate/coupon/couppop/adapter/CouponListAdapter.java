/*
 * Binds a list of coupon entries to rows of an Android list view. Each row is inflated from a
 * layout looked up by name through Res, and its three text views are cached in a ViewHolder stored
 * as the row's tag. getView reuses a recycled row when one is passed in, so a reused row only
 * needs its title text, code text and the enabled state of its copy view set. The adapter reads
 * the caller's list directly, so the list's size and order at call time decide what is shown.
 */
package com.mivaria.operate.coupon.couppop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

import java.util.List;

public class CouponListAdapter extends BaseAdapter {

    public final Context context;
    public final List<CouponEntity> coupons;

    public CouponListAdapter(Context context, List<CouponEntity> coupons) {
        this.context = context;
        this.coupons = coupons;
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public CouponEntity getItem(int i) {
        return coupons.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id, so an id stays tied to an entry only while the list
        // order is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(context)
                    .inflate(Res.layout("thee_ope_coupon_float_list_item_view"), null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(Res.id("thee_ope_coupon_list_item_title"));
            holder.code = (TextView) convertView.findViewById(Res.id("thee_ope_coupon_list_item_code"));
            holder.copy = (TextView) convertView.findViewById(Res.id("thee_ope_coupon_list_item_copy"));
            // Keeping the holder in the tag lets recycled rows skip the findViewById lookups in
            // the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(coupons.get(i).title);
        holder.code.setText(coupons.get(i).code);
        // Only the enabled state of the copy view is set here; this adapter attaches no click
        // handling to it.
        holder.copy.setEnabled(coupons.get(i).copyEnabled);
        return convertView;
    }

    public static final class ViewHolder {
        public TextView title;
        public TextView code;
        public TextView copy;
    }

    public static final class CouponEntity {
        public String title;
        public String code;
        public boolean copyEnabled;
    }
}
