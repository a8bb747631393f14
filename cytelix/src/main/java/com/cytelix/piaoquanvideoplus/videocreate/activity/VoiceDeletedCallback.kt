/*
 * Stateless callback whose only effect, when invoked, is uploading the draft info.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.uploadDraftInfo

internal object VoiceDeletedCallback : () -> Unit {
    override fun invoke() {
        uploadDraftInfo()
    }
}
