package com.cytelix.piaoquanvideoplus.view.textview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text followed by running dots ("识别中", "识别中.", …) while it is on screen. */
class LoadingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var dots = 0
    var plainText: String = ""
        set(value) {
            field = value
            text = value
        }

    private val tick = object : Runnable {
        override fun run() {
            dots = (dots + 1) % 4
            text = plainText + ".".repeat(dots)
            postDelayed(this, 500)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postDelayed(tick, 500)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}
