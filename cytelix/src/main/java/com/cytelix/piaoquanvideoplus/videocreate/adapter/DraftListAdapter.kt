/*
 * Binds the drafts saved on the device, showing each draft's id as its title and its creation
 * time.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftBean

/** The drafts kept on this device (DraftOptionsWindow): each one's id and when it was saved. */
class DraftListAdapter(data: List<DraftBean>?) :
    BaseQuickAdapter<DraftBean, BaseViewHolder>(R.layout.layout_draft_list_item, data?.toMutableList()) {
    override fun convert(holder: BaseViewHolder, item: DraftBean) {
        // The row's duration, more button, cloud icon and selection box are hidden on every bind,
        // so only the id and the time remain visible.
        holder.setText(R.id.tv_draft_title, item.draftId)
            .setText(R.id.draft_create_time, item.createTime)
            .setGone(R.id.draft_duration, true)
            .setGone(R.id.iv_more_handle, true)
            .setGone(R.id.cloud_download_icon, true)
            .setGone(R.id.ll_selected_view, true)
    }
}
