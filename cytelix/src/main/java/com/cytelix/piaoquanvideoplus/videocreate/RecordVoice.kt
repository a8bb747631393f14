package com.cytelix.piaoquanvideoplus.videocreate

import java.io.Serializable

/** A piece of the user's own recording for a part (path of the audio file, duration in ms). */
data class RecordPartVoice(var path: String, var duration: Long) : Serializable

/** A part's recordings merged into one file, with what the speech recognition made of it. */
data class RecordMergedVoice(
    var path: String,
    var duration: Long,
    var hasMerged: Boolean = false,
    var subtitleSegments: List<RecordVoiceTranslateText>? = null,
    var speakerAvatar: String? = null,
    var voiceType: String = ""
) : Serializable {
    var isTranslateUploading: Boolean = false
    var ossMaterial: OssMaterial? = null
}

/** A recognised sentence of a recording, from startTime to endTime (ms); hint shows while text is empty. */
data class RecordVoiceTranslateText(var text: String, var startTime: Long, var endTime: Long, var hint: String = "") : Serializable
