package com.cytelix.piaoquanvideoplus.videocreate

import java.io.Serializable

/** A piece of the user's own recording for a part (path of the audio file, duration in µs). */
data class RecordPartVoice(var path: String = "", var duration: Long = 0) : Serializable

/**
 * A part's recordings merged into one file (duration in µs), with what the speech recognition made of it;
 * type is where the voice came from ("local" recording/upload, "speech" another user's material).
 */
data class RecordMergedVoice(
    var path: String = "",
    var duration: Long = 0,
    var hasMerged: Boolean = false,
    var subtitleSegments: List<RecordVoiceTranslateText>? = null,
    var speakerAvatar: String? = null,
    var type: String? = "local"
) : Serializable {
    var translateUploading: Boolean = false
    var ossMaterial: OssMaterial? = null

    fun isTranslateUploading(): Boolean = translateUploading
}

/** A recognised sentence of a recording, from beginTime to endTime (µs); editHint shows while text is empty. */
data class RecordVoiceTranslateText(var text: String = "", var beginTime: Long = 0, var endTime: Long = 0, var editHint: String = "") : Serializable, com.chad.library.adapter.base.entity.MultiItemEntity {
    /** Its row in the editor's subtitle list (CreateTextAdapter's translated-text row). */
    override val itemType: Int get() = 3
}
