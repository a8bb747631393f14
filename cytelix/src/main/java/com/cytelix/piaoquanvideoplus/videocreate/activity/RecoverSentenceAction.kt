/*
 * Completion step for one part in a sequential sentence-recovery pass: it logs the finished part
 * and its type, increments the shared index and asks the activity to process the part at the new
 * index. The counter is a Ref.IntRef passed in by the caller, so actions built with the same ref
 * advance one counter; for example, it goes from 0 to 1 before recoverSentence is called.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.draft.DownloadType

import kotlin.jvm.internal.Ref

internal class RecoverSentenceAction(
    private val part: CreatePart,
    private val activity: VideoCreateActivity,
    private val type: DownloadType?,
    private val createParts: List<CreatePart>,
    private val nextIndex: Ref.IntRef
) :
    () -> Unit {
    override fun invoke() {
        LogUtils.d(activity.TAG, "断句完成:$part  type = $type")
        // Move on to the next part once this one is done
        nextIndex.element++
        activity.recoverSentence(createParts, nextIndex.element, type)
    }

}
