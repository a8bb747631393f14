package com.cytelix.piaoquanvideoplus.view.swipetoload

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Called when the user pulls a SwipeToLoadLayout down to refresh. */
interface OnRefreshListener : SwipeRefreshLayout.OnRefreshListener

/** A pull-to-refresh layout around one scrolling child; refreshing can be switched off. */
class SwipeToLoadLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {
    var isRefreshEnabled: Boolean
        get() = isEnabled
        set(value) {
            isEnabled = value
        }
}
