/*
 * Handles taps on the selected-media list. If the tapped item's file is missing, a confirm dialog
 * opens whose confirm action deletes that item; otherwise the media editor opens at the tapped
 * position.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity

import java.io.File

internal class InitSelectMediaItemClickListener(val activity: VideoCreateActivity) :
    OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (!File(activity.mCreateMediaSelectedAdapter.data[position].path).exists()) {
            activity.showConfirmOrCancelDialog("素材已失效",
                "失效素材不删除，视频将无法预览。\n是否确定删除失效素材？", DeleteInvalidMediaAction(this, position))
        } else {
            // The editor receives a new list holding the adapter's items, not the adapter's own
            // list object.
            val entities = ArrayList<MediaItemEntity>()
            entities.addAll(activity.mCreateMediaSelectedAdapter.data)
            MediaEditActivity.launchActivity(activity, entities, position)
        }
    }

}
