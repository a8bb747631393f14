package com.cytelix.piaoquanvideoplus.util

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/** Scrolling helpers of the app's lists. */
object RecyclerViewUtils {
    /** Scrolls smoothly until the item at [position] stands first in the list. */
    @JvmStatic
    fun smoothMoveToPosition(recyclerView: RecyclerView, position: Int) {
        val layoutManager = recyclerView.layoutManager ?: return
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun getVerticalSnapPreference() = SNAP_TO_START
            override fun getHorizontalSnapPreference() = SNAP_TO_START
        }
        scroller.targetPosition = position
        layoutManager.startSmoothScroll(scroller)
    }
}
