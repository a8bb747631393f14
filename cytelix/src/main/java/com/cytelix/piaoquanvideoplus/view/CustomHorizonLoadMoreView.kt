/*
 * Supplies the load-more footer views to the BaseLoadMoreView base class as views built in code.
 * getRootView builds a FrameLayout holding a spinner, a retry text and two zero-size views. Each
 * getter returns one of these by id, so the base class can switch which one is shown.
 */
package com.cytelix.piaoquanvideoplus.view

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** The load-more cell at the end of a horizontal list: a spinner while loading, nothing once all is loaded. */
open class CustomHorizonLoadMoreView : BaseLoadMoreView() {
    override fun getRootView(parent: ViewGroup): View {
        val root = FrameLayout(parent.context)
        // Wraps its width and fills the list's height, which fits a horizontal list.
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.addView(ProgressBar(parent.context).apply { id = LOADING_ID }, FrameLayout.LayoutParams(60, 60, Gravity.CENTER))
        root.addView(TextView(parent.context).apply { id = FAIL_ID; text = "重试" }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        // The complete and end states map to zero-size views, so they show nothing.
        root.addView(View(parent.context).apply { id = COMPLETE_ID }, FrameLayout.LayoutParams(0, 0))
        root.addView(View(parent.context).apply { id = END_ID }, FrameLayout.LayoutParams(0, 0))
        return root
    }

    override fun getLoadingView(holder: BaseViewHolder): View = holder.getView(LOADING_ID)

    override fun getLoadComplete(holder: BaseViewHolder): View = holder.getView(COMPLETE_ID)

    override fun getLoadEndView(holder: BaseViewHolder): View = holder.getView(END_ID)

    override fun getLoadFailView(holder: BaseViewHolder): View = holder.getView(FAIL_ID)

    companion object {
        // The ids are generated once per process and shared with the subclass, which must reuse
        // them so the getters here find its views.
        internal val LOADING_ID = View.generateViewId()
        internal val FAIL_ID = View.generateViewId()
        internal val COMPLETE_ID = View.generateViewId()
        internal val END_ID = View.generateViewId()
    }
}
