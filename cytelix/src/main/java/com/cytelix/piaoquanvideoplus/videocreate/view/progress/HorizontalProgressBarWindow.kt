/*
 * Keeps at most one modal loading popup on screen through the shared popup field: show closes any
 * current popup, then builds a new XPopup with a shadow that ignores outside taps, and dismiss
 * closes and forgets it. The popup's bar is indeterminate, its percent text is hidden, and the
 * draft id is stored as the view tag.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view.progress

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.cytelix.piaoquanvideoplus.R

/** While a draft opens in the editor: a bar over the page that keeps moving until the draft is there. */
object HorizontalProgressBarWindow {
    private var popup: BasePopupView? = null

    @JvmStatic
    fun show(activity: Activity, draftId: String) {
        // Runs first so a second show replaces the earlier popup rather than leaving it open with
        // no reference to it.
        dismiss()
        popup = XPopup.Builder(activity).hasShadowBg(true).dismissOnTouchOutside(false)
            .asCustom(ProgressPopup(activity, draftId)).show()
    }

    @JvmStatic
    fun dismiss() {
        popup?.dismiss()
        // Cleared so that a later dismiss with no popup does nothing.
        popup = null
    }

    private class ProgressPopup(activity: Activity, private val draftId: String) : CenterPopupView(activity) {
        override fun getImplLayoutId() = R.layout.layout_window_horizontal_progress

        override fun onCreate() {
            super.onCreate()
            findViewById<TextView>(R.id.progress_title_text).text = "草稿加载中…"
            findViewById<ProgressBar>(R.id.horizontal_progress_bar).isIndeterminate = true
            findViewById<View>(R.id.progress_percent_text).visibility = View.GONE
            tag = draftId
        }
    }
}
