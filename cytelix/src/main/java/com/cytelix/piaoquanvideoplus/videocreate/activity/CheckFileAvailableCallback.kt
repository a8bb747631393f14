/*
 * Prunes every part's media list of items whose files no longer exist on disk, runs the wrapped
 * function, posts a selection update for one removed item, and finally uploads the draft info.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.common.SelectedMediaUpdateEvent
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo

import java.io.File

import org.greenrobot.eventbus.EventBus

internal class CheckFileAvailableCallback(
    private val allParts: List<CreatePart>?,
    private val function: () -> Unit
) :
    () -> Unit {
    override fun invoke() {
        // Ends up holding the first missing item of the last part that had any, because each later
        // part overwrites it, so at most one update event is posted.
        var curItem: MediaItemEntity? = null
        // Drop media whose files no longer exist from every part
        allParts?.forEach {
            val willRemove = ArrayList<MediaItemEntity>()
            it.mediaItemEntities.forEach { media ->
                if (!File(media.path).exists()) {
                    willRemove.add(media)
                }
            }
            if (willRemove.isNotEmpty()) {
                curItem = willRemove[0]
            }
            it.mediaItemEntities.removeAll(willRemove)
        }
        // The wrapped function runs after pruning, so it only sees media whose files exist.
        function()
        if (curItem != null) {
            EventBus.getDefault().post(SelectedMediaUpdateEvent(curItem!!))
        }
        uploadDraftInfo()
    }

}
