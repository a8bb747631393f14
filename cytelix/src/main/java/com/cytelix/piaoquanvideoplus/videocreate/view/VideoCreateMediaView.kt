/*
 * Hosts three source tabs (net material, album and favorite) and marks exactly one as selected.
 * selectTab restyles all three tabs and toggles the net and album child views; the favorite tab
 * changes only its own styling and shows no content view here. setPageInstance must be called
 * before the view becomes visible or resetSearch runs, because both read the activity's
 * currentSubTitleText through the lateinit field. Whenever it becomes visible, the net material
 * view is asked to search with the current subtitle text.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.activity.VideoCreateActivity
import kotlinx.android.synthetic.main.layout_video_create_media_view.view.*

class VideoCreateMediaView : RelativeLayout, View.OnClickListener {

    // Selected tab: 1 net, 2 album, 3 favorite; starts on album.
    private var mTab = 2
    private lateinit var mPageInstance: VideoCreateActivity

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_video_create_media_view, this)
        media_tab_net.setOnClickListener(this)
        media_tab_album.setOnClickListener(this)
        media_tab_favorite.setOnClickListener(this)

        // Applies the initial selection so colors, icons and child visibilities match mTab from
        // the start.
        selectTab(mTab)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.media_tab_net -> selectTab(1)
            R.id.media_tab_album -> selectTab(2)
            R.id.media_tab_favorite -> selectTab(3)

        }
    }


    // Each change to VISIBLE runs searchIfNecessary with the current subtitle, including blank
    // text.
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        if (visibility == VISIBLE) {
            // keyword
            val currentText = mPageInstance.currentSubTitleText
            net_material_view.searchIfNecessary(currentText)
        }
    }

    fun setPageInstance(videoCreateActivity: VideoCreateActivity) {
        mPageInstance = videoCreateActivity

        album_view.setPageInstance(videoCreateActivity)
    }

    // Clears the net search first, then, if visible, searches again only when the subtitle is
    // non-blank, unlike setVisibility, which also passes blank text.
    fun resetSearch() {
        net_material_view.resetSearch()
        if (visibility == VISIBLE) {
            // keyword
            val currentText = mPageInstance.currentSubTitleText
            if (currentText.isNotBlank()) {
                net_material_view.searchIfNecessary(currentText)
            }
        }
    }

    // Each call restyles all three tabs, so the previously selected one is reset without tracking
    // it separately.
    private fun selectTab(tab: Int) {
        mTab = tab

        var isSelect = mTab == 1
        updateSelectUI(1, isSelect, media_tab_net, media_net_text, media_net_icon)

        isSelect = mTab == 2
        updateSelectUI(2, isSelect, media_tab_album, media_album_text, media_album_icon)

        isSelect = mTab == 3
        updateSelectUI(3, isSelect, media_tab_favorite, media_favorite_text, media_favorite_icon)

    }

    /**
     * 修改选中之后的UI
     */
    private fun updateSelectUI(tab: Int, select: Boolean, container: View, text: TextView, imageView: ImageView) {
        container.setBackgroundColor(ContextCompat.getColor(context, if (select) {
            R.color.c_242424
        } else {
            R.color.c_2c2c2c
        }))

        text.setTextColor(ContextCompat.getColor(context, if (select) {
            R.color.follow_red
        } else {
            R.color.c_969696
        }))

        // Selecting favorite hides both the net and album views, because their tabs are restyled
        // as unselected, so no content view is shown.
        when (tab) {
            1 -> {
                net_material_view.visibility = if (select) View.VISIBLE else View.GONE
                imageView.setImageResource(if (select) R.mipmap.create_media_net_selected else R.mipmap.create_media_net)
            }
            2 -> {
                album_view.visibility = if (select) View.VISIBLE else View.GONE
                imageView.setImageResource(if (select) R.mipmap.create_media_album_selected else R.mipmap.create_media_album)
            }
            3 -> {
                imageView.setImageResource(if (select) R.mipmap.create_media_favorite_selected else R.mipmap.create_media_favorite)
            }
        }


    }


}
