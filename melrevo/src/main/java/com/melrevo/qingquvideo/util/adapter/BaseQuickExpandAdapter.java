/*
 * Does the same as the multi-item version for single-layout quick adapters. Payload binds go to an
 * overridable four-argument convert, and binds with no payloads take the normal full bind. The
 * three constructors pass straight through to the base adapter.
 */
package com.melrevo.qingquvideo.util.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public abstract class BaseQuickExpandAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    public BaseQuickExpandAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    public BaseQuickExpandAdapter(List data) {
        super(data);
    }

    public BaseQuickExpandAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    public void onBindViewHolder(K holder, int positions, List<Object> payloads) {
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, positions);
        } else {
            // The item index comes from the holder's layout position, not the passed position,
            // minus the header count. With 1 header and a layout position of 3, mData index 2 is
            // used.
            T item = mData.get(holder.getLayoutPosition() - getHeaderLayoutCount());
            convert(holder, item, positions, payloads);
        }
    }

    protected void convert(K helper, T item, int positions, List<Object> payloads) {
    }
}
