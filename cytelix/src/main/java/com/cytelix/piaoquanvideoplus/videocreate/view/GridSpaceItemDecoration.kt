/*
 * Gives each cell of a staggered grid side insets from its column, so that every column loses the
 * same width; any other layout manager or layout params gets no offsets.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/** Even gaps between the cells of a (staggered) grid; with includeEdge also around it. */
class GridSpaceItemDecoration(private val spacing: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val manager = parent.layoutManager as? StaggeredGridLayoutManager ?: return
        val spanCount = manager.spanCount
        val params = view.layoutParams as? StaggeredGridLayoutManager.LayoutParams ?: return
        val column = params.spanIndex
        val position = parent.getChildAdapterPosition(view)
        if (includeEdge) {
            // With spacing 12 and 3 columns, the lefts are 12, 8, 4 and the rights 4, 8, 12, so
            // each column loses 16 and the inner gaps are 12.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position in 0 until spanCount) outRect.top = spacing
            outRect.bottom = spacing
        } else {
            // In the same example without edges, the lefts are 0, 4, 8 and the rights 8, 4, 0, so
            // each column loses 8 and the gaps stay 12.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) outRect.top = spacing
        }
    }
}
