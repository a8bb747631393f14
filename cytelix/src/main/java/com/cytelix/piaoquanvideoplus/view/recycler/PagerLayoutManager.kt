package com.cytelix.piaoquanvideoplus.view.recycler

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager that shows one page at a time (snapping) and tells its listener which
 * page was left and which one was selected when a swipe settles.
 */
class PagerLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {
    private val snapHelper = PagerSnapHelper()
    private var listener: OnPagerListener? = null
    private var selected = -1
    private var initComplete = false

    fun setOnViewPagerListener(listener: OnPagerListener) {
        this.listener = listener
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        if (view.onFlingListener == null) snapHelper.attachToRecyclerView(view)
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        if (!initComplete && childCount > 0) {
            initComplete = true
            selected = 0
            listener?.onInitComplete()
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != RecyclerView.SCROLL_STATE_IDLE) return
        val view: View = snapHelper.findSnapView(this) ?: return
        val position = getPosition(view)
        if (position == selected) return
        if (selected >= 0) listener?.onPageRelease(position > selected, selected)
        selected = position
        listener?.onPageSelected(position, position == itemCount - 1)
    }
}
