/*
 * Backs an AbsListView with a list of items and builds each row through a holder class created by
 * reflection. The holder is tagged on the inflated view, so recycled rows reuse it. An optional
 * predicate decides which items are enabled, and it drives both the row's look and which item
 * setDefaultItem may check. Checked state lives in the list view, and a row's container view is
 * marked selected when its position equals the list's checked position.
 */
package com.mivaria.operate.support.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.mivaria.operate.support.Prediction;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;

import java.util.List;

public class AlAdapter<M> extends BaseAdapter {
    public final Class<? extends AlViewHolder<M>> holderClass;
    public final int layoutRes;
    /**
     * The caller's list is stored as given, so append changes that same list and getCount and
     * getItem read from it.
     */
    public final List<M> items;
    public final AbsListView listView;
    public Prediction<M> enablePredicate;

    public AlAdapter(AbsListView lv, List<M> item, Class<? extends AlViewHolder<M>> holderClass, int layoutRes) {
        this.listView = lv;
        this.items = item;
        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }

    public void append(List<M> moreItems) {
        items.addAll(moreItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a slot rather than an item; append only adds at
        // the end, so existing ids stay put.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AlViewHolder<M> holder = null;
        if (view == null) {
            // For a fresh row, if reflection yields no holder then view stays null and that null
            // is returned.
            holder = Reflect.newInstance(holderClass);
            if (holder != null) {
                view = holder.inflate(layoutRes);
            }
        } else {
            Object tag = view.getTag();
            // A recycled view whose tag is not of the holder class leaves holder null, and the
            // view comes back unbound.
            if (holderClass.isInstance(tag)) {
                holder = holderClass.cast(tag);
            }
        }
        if (holder != null) {
            // disabled items are drawn slightly transparent
            view.setAlpha(isEnabled(position) ? 1f : 0.8f);
            view.setEnabled(isEnabled(position));
            // Compares with the parent's single checked position, which is INVALID_POSITION (-1)
            // when nothing is checked, so then no row matches.
            final boolean selected = ((AbsListView) parent).getCheckedItemPosition() == position;
            final View container = view.findViewById(Res.id("thee_item_view_container"));
            if (container != null) {
                container.setSelected(selected);
            }
            holder.bind(position, getItem(position));
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // without a predicate every item is enabled
        return enablePredicate == null || enablePredicate.test(getItem(position));
    }

    public void setDefaultItem(Prediction<M> prediction) {
        for (int i = 0; i < items.size(); i++) {
            final M item = items.get(i);
            // Checks the first item that is both enabled and matched. For example, with items [a,
            // b, c], b disabled and the prediction matching b and c, index 2 is checked. With no
            // match nothing is checked.
            if ((enablePredicate == null || enablePredicate.test(item)) && prediction.test(item)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
    }

    public void setEnablePrediction(Prediction<M> predicate) {
        this.enablePredicate = predicate;
    }

    /**
     * notifyDataSetChanged makes getView run again so the container's selected state follows the
     * new checked position.
     */
    public void setItemChecked(int position) {
        listView.setItemChecked(position, true);
        notifyDataSetChanged();
    }
}
