/*
 * Adds horizontal spacing to items in a staggered grid. Items whose view type is one of the types
 * passed to the constructor get no side offsets. Every other item gets twice the border on the
 * side chosen by its span index and one border on the opposite side.
 */
package com.cytelix.piaoquanvideoplus.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class StaggeredGridBorderExpandDecoration(private val borderSize: Int, vararg types: Int) : RecyclerView.ItemDecoration() {
    private val viewTypes: IntArray

    init {
        this.viewTypes = types
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val lm = parent.layoutManager as StaggeredGridLayoutManager
        val spanIndex = (view.layoutParams as StaggeredGridLayoutManager.LayoutParams).spanIndex
        val position = parent.getChildAdapterPosition(view)
        // This is -1 when no adapter is attached, so the bounds check fails and no offsets are
        // set.
        val count = parent.adapter?.itemCount ?: -1
        if (position >= 0 && count > position) {
            val viewType: Int = parent.adapter!!.getItemViewType(position)
            // Listed view types get no side offsets
            if (viewType in viewTypes) {
                outRect.left = 0
                outRect.right = 0
            } else {
                // With borderSize 4, the first column gets left 8 and right 4, and any other
                // column gets left 4 and right 8.
                if (spanIndex == 0) {
                    // borderSize * 2 + borderSize = borderSize * 3
                    outRect.left = borderSize * 2
                    outRect.right = borderSize
                } else {
                    outRect.right = borderSize * 2
                    outRect.left = borderSize
                }
            }
        }
    }
}
