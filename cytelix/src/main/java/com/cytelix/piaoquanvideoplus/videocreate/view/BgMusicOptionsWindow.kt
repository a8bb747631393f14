/*
 * A bottom popup offering to drop the background music or pick other music. Taps on those two
 * choices go to the listener, while the close button only dismisses; however the popup closes,
 * onDismiss follows. show() builds the window, gives it a BgMusicOptionsListener holding both the
 * activity and this window, and shows it through XPopup.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.view.View
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.activity.BgMusicOptionsListener
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView

/** What to do with the video's background music: stop using it, or choose another. */
class BgMusicOptionsWindow(private val activity: VideoCreateActivity) : BottomPopupView(activity) {

    interface OnOptionBgMusicWindowListener {
        fun onCancelBgMusic()
        fun onReSelectBgMusic()
        fun onDismiss()
    }

    /**
     * Null until it is set, so taps before that do nothing.
     */
    private var listener: OnOptionBgMusicWindowListener? = null

    fun setOnOptionBgMusicWindowListener(listener: OnOptionBgMusicWindowListener) {
        this.listener = listener
    }

    override fun getImplLayoutId(): Int = R.layout.layout_bg_music_options_window

    override fun onCreate() {
        super.onCreate()
        // These two choices leave the popup open; closing it is up to the listener or the close
        // button.
        findViewById<View>(R.id.bg_music_cancel_use).setOnClickListener { listener?.onCancelBgMusic() }
        findViewById<View>(R.id.bg_music_reselect).setOnClickListener { listener?.onReSelectBgMusic() }
        findViewById<View>(R.id.bg_music_options_close).setOnClickListener { dismiss() }
    }

    override fun doAfterDismiss() {
        super.doAfterDismiss()
        listener?.onDismiss()
    }

    companion object {
        fun show(activity: VideoCreateActivity): BgMusicOptionsWindow {
            val window = BgMusicOptionsWindow(activity)
            window.setOnOptionBgMusicWindowListener(BgMusicOptionsListener(activity, window))
            XPopup.Builder(activity).asCustom(window).show()
            return window
        }
    }
}
