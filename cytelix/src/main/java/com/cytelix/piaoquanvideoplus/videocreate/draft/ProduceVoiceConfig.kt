/*
 * Holds voice settings whose fields may be null; the renamed property getters leave getPitchRate
 * and getSpeechRate free to return 0 for a null rate.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

data class ProduceVoiceConfig(
    var channel: String? = null,
    var deepsoundPitchRate: String? = null,
    var deepsoundSpeechRate: String? = null,
    var deepsoundVolume: String? = null,
    @get:JvmName("pitchRateValue") var pitchRate: Int? = 0,
    @get:JvmName("speechRateValue") var speechRate: Int? = 0,
    var voice: String? = null,
    var volume: Int? = 0,
) {
    fun getPitchRate() = pitchRate ?: 0
    fun getSpeechRate() = speechRate ?: 0
}
