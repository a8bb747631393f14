/*
 * Runs on the main thread when checkPartFileExists finds a missing file. It removes every media
 * item of the part whose file does not exist and posts SelectedMediaUpdateEvent for the first one
 * removed. uploadDraftInfo is called even when nothing was removed.
 */
package com.cytelix.piaoquanvideoplus.videocreate.media

import com.cytelix.piaoquanvideoplus.common.SelectedMediaUpdateEvent
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo

import java.io.File

import org.greenrobot.eventbus.EventBus

internal class RemoveMissingMediaAction(private val createPart: CreatePart) : () -> Unit {
    override fun invoke() {
        // Unlike isRemove, an empty path counts here, since no file exists at it.
        val items = createPart.mediaItemEntities.filter { !File(it.path).exists() }
        val deleteItem = if (items.isNotEmpty()) {
            val item = items[0]
            createPart.mediaItemEntities.removeAll(items)
            item
        } else {
            null
        }
        if (deleteItem != null) {
            EventBus.getDefault().post(SelectedMediaUpdateEvent(deleteItem))
        }
        uploadDraftInfo()
    }
}
