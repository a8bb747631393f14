/*
 * Handles actions from a part's settings window, and acts only on action 1, which deletes the
 * part. An empty part is removed at once, and the draft info is uploaded. A non-empty part first
 * gets a cancelable confirmation dialog, and its confirm listener receives this object.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import androidx.appcompat.app.AlertDialog

import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaPreViewPlayer
import com.cytelix.piaoquanvideoplus.videocreate.view.PartSettingWindow
import com.cytelix.piaoquanvideoplus.videocreate.view.VideoCreatePartView

class PartOperationListener(
    val activity: VideoCreateActivity,
    val part: CreatePart
) : PartSettingWindow.PartSettingActionListener {

    override fun onAction(action: Int) {
        // Any other action value is ignored.
        if (action == 1) {
            if (part.isEmpty()) {
                val itemView = activity.findViewById<MediaPreViewPlayer>(R.id.media_preview_player)
                // Preview playback is stopped before the part view removes the part.
                itemView.stop()
                val itemDeleteView = activity.findViewById<VideoCreatePartView>(R.id.video_create_part_view)
                itemDeleteView.deleteCreatePart(part)
                uploadDraftInfo()
            } else {
                // On this path nothing is deleted or uploaded here; that is left to
                // PartDeleteConfirmListener if the user confirms.
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("是否删除此段？")
                    .setCancelable(true)
                    .setNegativeButton("取消", PartDeleteCancelListener)
                    .setPositiveButton("确定删除", PartDeleteConfirmListener(this))
                    .create()
                dialog.show()
            }
        }
    }

}
