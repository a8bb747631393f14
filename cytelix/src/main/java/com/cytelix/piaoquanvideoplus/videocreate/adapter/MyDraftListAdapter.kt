/*
 * Binds draft-box items into rows that show a cover, title, update time, rounded duration and
 * download marker, and logs each bound item through pushDraftLog. One flag, isSelectedVisible,
 * switches every row between normal mode, which shows the more button, and selection mode, which
 * shows the selection view. setStatusVisible and setSelectedStatus change that flag or every
 * item's isSelected, then redraw the whole list.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.ReportDraftExtParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.PushItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.pushDraftLog

class MyDraftListAdapter(data: MutableList<ListUserDraftBoxItem>?) :
    BaseQuickAdapter<ListUserDraftBoxItem, BaseViewHolder>(
        R.layout.layout_draft_list_item,
        data
    ),
    LoadMoreModule {

    private var isSelectedVisible = false

    private var TAG = javaClass.simpleName
    override fun convert(holder: BaseViewHolder, item: ListUserDraftBoxItem) {
        // duration is divided by 1,000,000 and rounded half to even, so 2,500,000 gives 2,
        // 3,500,000 gives 4, and a null duration gives 0.
        val videoLength = Math.rint((item.duration ?: 0L) / 1000000.0).toLong()
        holder.setImageResource(
            R.id.create_project_status,
            if (item.isSelected) R.mipmap.my_create_project_selected else R.mipmap.my_create_project_normal
        )
            .setText(R.id.tv_draft_title, item.title)
            .setText(
                R.id.draft_create_time,
                Utils.getDateByTimestamp("MM月dd日 HH:mm", item.updateTimestamp)
            )
            .setText(R.id.draft_duration, "时长 ${Utils.formatSeconds(videoLength)}")
            .setVisible(R.id.iv_more_handle, !isSelectedVisible)
            .setVisible(R.id.cloud_download_icon, item.isDownload)
        loadImage(item.coverUrl, holder.getView(R.id.draft_first_video_thumbnail))
        holder.getView<LinearLayout>(R.id.ll_selected_view).visibility =
            if (isSelectedVisible) View.VISIBLE else View.GONE
        // This runs on every bind, so a row that scrolls back into view or is redrawn by
        // notifyDataSetChanged is logged again.
        pushDraftLog(
            PushItem.SEE_DRAFT_ITEM,
            ReportDraftExtParams(item.draftboxId)
        )
    }

    fun loadImage(url: String?, imageView: ImageView) {
        if (url != null) {
            LogUtils.d(TAG, url)
        }
        // Glide is tied to the app's current activity rather than to this adapter's context.
        Glide.with(App.get().currentActivity)
            .load(url)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into(imageView)
    }

    fun setStatusVisible() {
        // Entering selection mode first clears every item's isSelected; leaving it keeps the flags
        // but hides the selection view.
        isSelectedVisible = !isSelectedVisible
        if (isSelectedVisible) setStatus(false)
        notifyDataSetChanged()
    }

    private fun setStatus(b: Boolean) {
        data.forEach {
            it.isSelected = b
        }
    }

    fun setSelectedStatus(selected: Boolean) {
        setStatus(selected)
        notifyDataSetChanged()
    }
}
