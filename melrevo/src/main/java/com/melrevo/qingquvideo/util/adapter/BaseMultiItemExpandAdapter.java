/*
 * Adds a payload-aware bind path to the multi-item quick adapter. When a bind arrives with
 * payloads, the item is looked up and handed to the four-argument convert together with those
 * payloads. A null or empty payload list falls back to the normal full bind. Subclasses override
 * that convert to refresh only part of a row.
 */
package com.melrevo.qingquvideo.util.adapter;

import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public abstract class BaseMultiItemExpandAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseMultiItemQuickAdapter<T, K> {

    public BaseMultiItemExpandAdapter(List<T> data) {
        super(data);
    }

    @Override
    public void onBindViewHolder(K holder, int positions, List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, positions);
        } else {
            // mData holds no header views, so the item index is the bound position minus the
            // header count.
            T item = (T) mData.get(positions - getHeaderLayoutCount());
            convert(holder, item, positions, payloads);
        }
    }

    @Override
    public RecyclerView getRecyclerView() {
        return super.getRecyclerView();
    }

    /**
     * The default does nothing, so a payload bind leaves the row as it was unless a subclass
     * overrides this.
     */
    protected void convert(K helper, T item, int positions, List<Object> payloads) {
    }
}
