/*
 * Reuses the parent's state getters and shared ids but builds a full-width row 50 dp tall. Its
 * failed and end states show grey texts instead of the parent's retry label and empty end view.
 */
package com.cytelix.piaoquanvideoplus.view

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/** The load-more cell at the end of a vertical list: a spinner while loading, a line once all is loaded. */
class CustomLoadMoreView : CustomHorizonLoadMoreView() {
    override fun getRootView(parent: ViewGroup): View {
        val root = FrameLayout(parent.context)
        // The height is 50 dp converted to pixels by screen density; for example, 150 px at
        // density 3.
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (parent.resources.displayMetrics.density * 50).toInt())
        root.addView(ProgressBar(parent.context).apply { id = LOADING_ID }, FrameLayout.LayoutParams(60, 60, Gravity.CENTER))
        root.addView(text(parent, FAIL_ID, "加载失败，点击重试"), FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        root.addView(View(parent.context).apply { id = COMPLETE_ID }, FrameLayout.LayoutParams(0, 0))
        root.addView(text(parent, END_ID, "没有更多了"), FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        return root
    }

    /**
     * Builds a grey label that carries the id a state getter looks up.
     */
    private fun text(parent: ViewGroup, viewId: Int, words: String) = TextView(parent.context).apply {
        id = viewId
        text = words
        setTextColor(Color.parseColor("#999999"))
    }
}
