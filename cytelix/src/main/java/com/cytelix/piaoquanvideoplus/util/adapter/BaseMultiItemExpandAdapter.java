/*
 * Adds load-more support to the multi-type quick adapter. Binds that carry payloads go to an
 * overridable partial convert hook; other binds take the normal full path.
 */
package com.cytelix.piaoquanvideoplus.util.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public abstract class BaseMultiItemExpandAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseMultiItemQuickAdapter<T, K> implements LoadMoreModule {
    public BaseMultiItemExpandAdapter(List<T> data) {
        super(data);
    }

    /**
     * The two-argument onBindViewHolder does the full bind when payloads is null or empty.
     */
    @Override
    public void onBindViewHolder(@NonNull K holder, int position, @NonNull List<Object> payloads) {
        // Partial bind when payloads are present
        if (payloads != null && !payloads.isEmpty()) {
            // Data index is bound position minus header count. For example, bound position 3
            // with 1 header binds item 2.
            T item = getData().get(position - getHeaderLayoutCount());
            convert(holder, item, position, payloads);
        } else {
            onBindViewHolder(holder, position);
        }
    }

    /**
     * Hook for partial updates. It is empty by default, so a payload notify changes nothing unless
     * a subclass overrides it.
     */
    protected void convert(@NonNull K holder, T item, int position, @NonNull List<Object> payloads) {

    }

}
