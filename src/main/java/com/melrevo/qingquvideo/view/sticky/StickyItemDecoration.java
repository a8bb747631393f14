package com.melrevo.qingquvideo.view.sticky;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps a {@link StickyHeadContainer} showing the last header row (rows of headerViewType) above the first
 * visible row.
 */
public class StickyItemDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeadContainer container;
    private final int headerViewType;
    private int currentPosition = RecyclerView.NO_POSITION;

    public StickyItemDecoration(StickyHeadContainer container, int headerViewType) {
        this.container = container;
        this.headerViewType = headerViewType;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || parent.getChildCount() == 0) return;
        int first = parent.getChildAdapterPosition(parent.getChildAt(0));
        int header = RecyclerView.NO_POSITION;
        for (int i = Math.min(first, adapter.getItemCount() - 1); i >= 0; i--) {
            if (adapter.getItemViewType(i) == headerViewType) {
                header = i;
                break;
            }
        }
        if (header != currentPosition) {
            currentPosition = header;
            container.onDataChange(header);
        }
        int offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && adapter.getItemViewType(position) == headerViewType) {
                offset = Math.min(0, child.getTop() - container.getHeight());
                break;
            }
        }
        container.scrollChild(offset);
    }
}
