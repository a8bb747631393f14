/*
 * Pairs a VoiceData with its favorite name and id, a VoiceConfig, and flags for loading, playing
 * and selected.
 */
package com.cytelix.piaoquanvideoplus.videocreate

data class TextSpeech(
    val voiceData: VoiceData,
    var favoriteName: String = "",
    var favoriteId: Long = 0,
    var isFavoriteVoice: Boolean = false,
    var voiceConfig: VoiceConfig = VoiceConfig(),
    var loading: Boolean = false,
    var playing: Boolean = false,
    var selected: Boolean = false,
)
