/*
 * Confirm action that removes the item at the stored position from the activity's selected-media
 * adapter data, posts the removed entity as an update event, then uploads the draft info.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.common.SelectedMediaUpdateEvent
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo

import org.greenrobot.eventbus.EventBus

internal class DeleteInvalidMediaAction(
    private val listener: InitSelectMediaItemClickListener,
    private val position: Int
) :
    () -> Unit {
    override fun invoke() {
        val entity = listener.activity.mCreateMediaSelectedAdapter.data.removeAt(position)
        EventBus.getDefault().post(SelectedMediaUpdateEvent(entity))
        uploadDraftInfo()
    }

}
