package com.cytelix.piaoquanvideoplus.view.textview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text shown on [collapsedLines] lines until toggled open (and back). */
class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private val collapsedLines = 2
    var isExpanded = false
        private set

    init {
        maxLines = collapsedLines
        ellipsize = android.text.TextUtils.TruncateAt.END
    }

    fun toggle() {
        isExpanded = !isExpanded
        maxLines = if (isExpanded) Int.MAX_VALUE else collapsedLines
    }
}
