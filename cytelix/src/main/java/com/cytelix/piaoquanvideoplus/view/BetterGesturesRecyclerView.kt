package com.cytelix.piaoquanvideoplus.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** The vertical video list; tells its EdgeListener when a swipe hits the top or the bottom end. */
class BetterGesturesRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    interface EdgeListener {
        fun onVerticalBottom()

        fun onVerticalTop()
    }

    private var edgeListener: EdgeListener? = null

    fun setEdgeListener(edgeListener: EdgeListener) {
        this.edgeListener = edgeListener
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE) return
        if (!canScrollVertically(1)) edgeListener?.onVerticalBottom()
        if (!canScrollVertically(-1)) edgeListener?.onVerticalTop()
    }
}
