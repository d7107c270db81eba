/*
 * Row holder base: inflate builds the row, calls setupView, and tags the row with this holder for
 * reuse; bind fills it per item.
 */
package com.mivaria.operate.support.adapter;

import android.view.View;

import com.mivaria.operate.support.AlContext;

public abstract class AlViewHolder<M> {
    public abstract void setupView(View v);

    public View inflate(int layoutRes) {
        View container = AlContext.inflate(layoutRes);
        setupView(container);
        container.setTag(this);
        return container;
    }

    public abstract void bind(int position, M item);
}
