/*
 * Lets subclasses redraw part of a row: a bind that carries payloads goes to the payload-taking
 * convert with the row's data item, while a bind without payloads falls back to the full bind.
 */
package com.cytelix.piaoquanvideoplus.util.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public abstract class BaseQuickExpandAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    public BaseQuickExpandAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    public BaseQuickExpandAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int positions, @NonNull List<Object> payloads) {
        // An empty payload list means the whole row must be drawn again.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, positions);
        } else {
            // Header views sit before the data in the layout, so subtracting their count gives the
            // index into the data.
            T item = getData().get(holder.getLayoutPosition() - getHeaderLayoutCount());
            convert(holder, item, positions, payloads);
        }
    }

    /**
     * Does nothing by default, so a payload update leaves the row unchanged unless a subclass
     * overrides this.
     */
    protected void convert(@NonNull K helper, T item, int positions, @NonNull List<Object> payloads) {
    }
}
