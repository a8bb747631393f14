/*
 * A bottom popup that previews every created part in sequence, with optional background music,
 * above a horizontal strip of parts whose highlighted item follows playback. The companion's show
 * builds the window, stores it in a static slot so host lifecycle calls can reach it, and displays
 * it through XPopup. onShow then starts full playback unless a pause has already arrived. Tapping
 * a strip item plays only that part, and player callbacks move the highlight. Dismissal stops and
 * releases the player, notifies the listener and clears the static slot. The isStop flag is shared
 * between pausing and the deferred start in onShow.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.adapter.PreviewAllPartAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaPreViewPlayer
import com.cytelix.piaoquanvideoplus.view.widget.rclayout.RCRelativeLayout

class PreViewAllWindow(
    private val ctx: Context,
    private val createParts: MutableList<CreatePart>,
    private val bgMusicBean: BgMusicBean? = null,
) :
    BottomPopupView(ctx), MediaPreViewPlayer.MediaPreViewAllPlayerListener, View.OnClickListener,
    MediaPreViewPlayer.MediaPreViewPlayerListener {

    companion object {
        /**
         * Holds the most recently shown window so the static onPause/onReStart can reach it; it is
         * cleared when that window is dismissed.
         */
        var preViewAllWindow: PreViewAllWindow? = null

        fun show(
            context: Context,
            createParts: MutableList<CreatePart>,
            bgMusicBean: BgMusicBean? = null,
        ): PreViewAllWindow {
            val preViewAllWindow = PreViewAllWindow(context, createParts, bgMusicBean)
            // The window is registered before show so that pause and restart calls made while it
            // opens still reach it; a later show replaces it.
            this.preViewAllWindow = preViewAllWindow
            XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .dismissOnTouchOutside(true)
                .asCustom(preViewAllWindow)
                .show()
            return preViewAllWindow
        }

        /**
         * Does nothing when no window is registered.
         */
        fun onPause() {
            preViewAllWindow?.onPause()
        }

        fun onReStart() {
            preViewAllWindow?.onRestart()
        }
    }

    private var mPreViewAllListener: PreViewAllListener? = null
    private lateinit var mPartAdapter: PreviewAllPartAdapter

    interface PreViewAllListener {
        fun goNext()
        fun editPart(createPart: CreatePart)
        /**
         * Has an empty default, so implementers only have to provide goNext and editPart.
         */
        fun close() {}
    }

    fun setPreViewAllListener(preViewAllListener: PreViewAllListener) {
        mPreViewAllListener = preViewAllListener
    }

    override fun getImplLayoutId(): Int {
        return R.layout.layout_create_preview_all_window
    }


    override fun onCreate() {
        super.onCreate()
        // Clears the pause flag before onShow's deferred start reads it.
        isStop = false
        findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).apply {
            setZOrderOnTop(true)
            setMediaPreViewPlayerListener(this@PreViewAllWindow)
            setMediaPreViewAllPlayerListener(this@PreViewAllWindow)
        }

        mPartAdapter = PreviewAllPartAdapter(R.layout.layout_item_preview_all_part, createParts)
        mPartAdapter.setOnItemClickListener { adapter, view, position ->
            if (mPartAdapter.selectedPosition != position) {
                mPartAdapter.selectedPosition = position
                mPartAdapter.notifyDataSetChanged()
                val createPart = mPartAdapter.data[position]
                findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).start(
                    createPart
                )
            }
        }
        findViewById<RecyclerView>(R.id.media_all_preview_part_list).apply {
            layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
            adapter = mPartAdapter
        }
        findViewById<RCRelativeLayout>(R.id.media_all_preview_edit).setOnClickListener(this)
        findViewById<TextView>(R.id.media_all_preview_close).setOnClickListener(this)
        findViewById<TextView>(R.id.media_all_preview_next).setOnClickListener(this)
    }

    /**
     * Lets the popup grow to the full screen height.
     */
    override fun getMaxHeight(): Int {
        return App.get().screenHeight
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.media_all_preview_close -> {
                // Close pauses and then dismisses, while next dismisses and then pauses; in both
                // cases the pause lands before doAfterDismiss stops the player.
                onPause()
                dismiss()
            }
            R.id.media_all_preview_edit -> {
                // The part at the selected position goes to the listener, and only then does the
                // popup close.
                mPreViewAllListener?.editPart(mPartAdapter.data[mPartAdapter.selectedPosition])
                dismiss()
            }
            R.id.media_all_preview_next -> {
                dismiss()
                onPause()
                bizTypeAndObjectTypeReport(
                    "speedApp-videoCompose_overview",
                    BizTypeAndObjectType(
                        "speedApp_videoCompose_videoCompositeButton",
                        "buttonClick"
                    )
                )
                mPreViewAllListener?.goNext()
            }
            else -> {
            }
        }
    }

    /**
     * The play icon restarts the whole sequence with background music, not only the selected part.
     */
    override fun onPlayIconClicked() {
        findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).startAll(
            createParts, bgMusicBean
        )
    }

    override fun onPartStartPlay(createPart: CreatePart) {
        // Posted so the adapter is changed on the UI thread; a part not found in the data (index
        // -1) or already selected leaves the strip unchanged.
        findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).post(Runnable {
            val indexOf = mPartAdapter.data.indexOf(createPart)
            if (indexOf >= 0 && indexOf != mPartAdapter.selectedPosition) {
                mPartAdapter.selectedPosition = indexOf
                mPartAdapter.notifyDataSetChanged()
            }
        })
    }

    override fun doAfterDismiss() {
        super.doAfterDismiss()
        // Stops playback before releasing the player, then notifies the listener.
        findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).apply {
            stop()
            release()
        }
        mPreViewAllListener?.close()
        // The slot is cleared only if it still holds this window, so a newer window shown in the
        // meantime stays registered.
        if (preViewAllWindow === this) {
            preViewAllWindow = null
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    override fun onShow() {
        super.onShow()
        Log.e("onShow", "onShow $this")
        // Deferred to the view's message queue; an onPause that runs before this sets isStop and
        // prevents the automatic startAll.
        findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).post() {
            LogUtils.d(
                "播放背景音乐---",
                "start ${findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).isStop()} isStop:$isStop"
            )
            if (!isStop) {
                findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).startAll(
                    createParts,
                    bgMusicBean
                )
            }
        }
    }

    /**
     * Reached through the companion's onReStart; isStop stays as it is.
     */
    private fun onRestart() {
        findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).onRestart()
    }

    /**
     * isStop is set before pausing the player so that a pending start from onShow is skipped.
     */
    private fun onPause() {
        isStop = true
        findViewById<MediaPreViewPlayer>(R.id.media_all_preview_player).onPause()
    }

    /**
     * Volatile so a write from a lifecycle call is visible to the read inside the runnable posted
     * by onShow.
     */
    @Volatile
    var isStop = false
}
