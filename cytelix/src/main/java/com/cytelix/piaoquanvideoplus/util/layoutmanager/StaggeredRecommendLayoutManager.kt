package com.cytelix.piaoquanvideoplus.util.layoutmanager

import androidx.recyclerview.widget.StaggeredGridLayoutManager

/** The staggered grid of recommended videos: items keep their columns (no gap moving). */
class StaggeredRecommendLayoutManager(spanCount: Int, orientation: Int) : StaggeredGridLayoutManager(spanCount, orientation) {
    init {
        gapStrategy = GAP_HANDLING_NONE
    }
}
