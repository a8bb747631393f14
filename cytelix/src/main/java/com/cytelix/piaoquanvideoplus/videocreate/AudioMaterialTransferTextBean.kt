/*
 * Holds one transfer result: an error code and message, a sentence list and an integer status.
 */
package com.cytelix.piaoquanvideoplus.videocreate

data class AudioMaterialTransferTextBean(
    val errorCode: String,
    val errorMsg: String,
    val sentences: List<RecordVoiceTranslateText>,
    val transferStatus: Int
)
