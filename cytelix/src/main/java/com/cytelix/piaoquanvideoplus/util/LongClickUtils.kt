package com.cytelix.piaoquanvideoplus.util

import android.view.View

/** Gives a view its long-press action. */
object LongClickUtils {
    @JvmStatic
    fun setLongClick(longClickView: View, longClickListener: View.OnLongClickListener) {
        longClickView.setOnLongClickListener(longClickListener)
    }
}
