package com.melrevo.qingquvideo.ui.main.home.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Spacing of a two-column staggered grid: the listed view types (full-width rows) get no side insets, the
 * others borderSize * 3 across both sides, split by column.
 */
public class StaggeredGridBorderExpandDecoration extends RecyclerView.ItemDecoration {
    private final int borderSize;
    private final int[] viewTypes;

    public StaggeredGridBorderExpandDecoration(int borderSize, int... viewTypes) {
        this.borderSize = borderSize;
        this.viewTypes = viewTypes;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position < 0 || parent.getAdapter() == null || position >= parent.getAdapter().getItemCount()) return;
        int viewType = parent.getAdapter().getItemViewType(position);
        for (int type : viewTypes) {
            if (type == viewType) return;
        }
        if (((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex() == 0) {
            outRect.set(borderSize * 2, 0, borderSize, borderSize * 2);
        } else {
            outRect.set(borderSize, 0, borderSize * 2, borderSize * 2);
        }
    }
}
