package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.util.SPUtils

/**
 * The editor's first-use guide: over the whole screen, one tip at a time next to the view it is
 * about; a tap shows the next one. After the last the guide is marked seen (Constants.UI_TIPS),
 * leaves the screen and calls the editor back.
 */
class VideoCreateTipsView(context: Context) : FrameLayout(context) {
    private val tips = listOf("输入文字，自动生成配音和字幕", "点这里选择配音或录音", "点这里添加图片、视频素材",
        "点片段可切换，再点一次可编辑或删除", "点这里选择背景音乐", "背景音乐", "编辑完成后点这里合成视频")
    private val tipText = TextView(context).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor("#EE0051"))
        setPadding(24, 16, 24, 16)
    }
    private var targets: List<View> = emptyList()
    private var onDone: () -> Unit = {}
    private var step = 0

    init {
        setBackgroundColor(Color.parseColor("#99000000"))
        addView(tipText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener { showStep(step + 1) }
        visibility = View.GONE
    }

    fun bindTipsView(v1: View, v2: View, v3: View, v4: View, v5: View, v6: View, v7: View, onDone: () -> Unit) {
        targets = listOf(v1, v2, v3, v4, v5, v6, v7)
        this.onDone = onDone
    }

    fun startTips() = showStep(0)

    /** Back on the editor: the tip it left shows again. */
    fun reStartTips() {
        if (parent != null) showStep(step)
    }

    private fun showStep(index: Int) {
        step = index
        if (index >= targets.size) {
            SPUtils.getInstance(Constants.SPTAG).put(Constants.UI_TIPS, true)
            (parent as? android.view.ViewGroup)?.removeView(this)
            onDone()
            return
        }
        visibility = View.VISIBLE
        tipText.text = tips[index]
        val target = targets[index]
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        val below = at[1] + target.height
        tipText.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            leftMargin = at[0]
            topMargin = if (below + 200 < height || height == 0) below else (at[1] - 120).coerceAtLeast(0)
        }
    }
}
