/*
 * This GSY player adds two views on first use: an image view set as the player's thumb view that
 * shows the cover, and a seek bar along the bottom. The seek bar's maximum is set to the video's
 * length in milliseconds.
 */
package com.cytelix.piaoquanvideoplus.player

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.bumptech.glide.Glide
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/** The cover chooser's player: the chosen cover shows over the video, a seek bar runs over its length. */
class ChooseCoverPlayer : StandardGSYVideoPlayer {
    /**
     * The cover view is created, and registered through setThumbImageView, the first time setCover
     * runs.
     */
    private val coverImage by lazy { ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }.also { setThumbImageView(it) } }
    /**
     * The seek bar is added at the bottom on first access, from whichever of its methods runs
     * first.
     */
    private val seekBar by lazy { SeekBar(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM)) } }

    /** The view the video and its cover are drawn in. */
    val playerContainer: View
        get() = mTextureViewContainer

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setCover(path: String) {
        Glide.with(context).load(path).into(coverImage)
    }

    fun setCover(uri: Uri?) {
        Glide.with(context).load(uri).into(coverImage)
    }

    fun setVideoDuration(durationMs: Long) {
        seekBar.max = durationMs.toInt()
    }

    fun setVideoDuration(durationMs: Int) = setVideoDuration(durationMs.toLong())

    fun setSeekBarHeightAndMargin(height: Int, bottomMargin: Int) {
        // The cast holds because the seek bar was added with this player's LayoutParams, which
        // carry the bottom gravity.
        seekBar.layoutParams = (seekBar.layoutParams as LayoutParams).apply {
            this.height = height
            this.bottomMargin = bottomMargin
        }
    }
}
