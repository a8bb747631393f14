package com.cytelix.piaoquanvideoplus.videocreate.draft

/** A section's timeline: its voice track and its picture (media and subtitle) track. */
data class SectionTimeline(
    var audioTrack: AudioTrack? = null,
    var visionTrack: VisionTrack? = null,
)

data class AudioTrack(
    var audioTrackMaterials: MutableList<AudioTrackMaterial> = mutableListOf(),
    var count: Int = 0,
    //时长 µs
    var duration: Long = 0,
)

/**
 * One audio of a track: type "voice"; voiceType "produce" (synthesised with produceVoiceConfig),
 * "local"/"speech" (a recording, material id), "bgm" (bgmInfo). Times in µs.
 */
data class AudioTrackMaterial(
    var id: Long? = null,
    var timelineDuration: Long? = 0,
    var timelineIn: Long? = 0,
    var timelineOut: Long? = 0,
    var type: String? = null,
    var voiceType: String? = null,
    var startTime: Long? = 0,
    var endTime: Long? = 0,
    var produceVoiceConfig: ProduceVoiceConfig? = null,
    var volumeGain: Float? = 1f,
    var bgmInfo: BgmInfo? = null,
    //服务端按素材id补上的地址
    var materialUrl: String? = null,
)

data class VisionTrack(
    var count: Int = 0,
    //时长 µs
    var duration: Long = 0,
    var visionTrackMaterials: MutableList<VisionTrackMaterial> = mutableListOf(),
)

/**
 * One picture of a track: type "image"/"gif"/"video" (material id, its own duration and the used
 * startTime..endTime) or "subtitle" (subtitleInfo). Times in µs.
 */
data class VisionTrackMaterial(
    var duration: Long? = 0,
    var id: Long? = null,
    var type: String? = null,
    var width: Int? = 0,
    var height: Int? = 0,
    var startTime: Long? = 0,
    var endTime: Long? = 0,
    var timelineIn: Long? = 0,
    var timelineOut: Long? = 0,
    //"complete" 完整显示, "full" 铺满
    var canvasFillType: String? = null,
    var volumeGain: Float? = 1f,
    var fit: MaterialDurationFit? = null,
    var subtitleInfo: SubtitleInfo? = null,
    //服务端按素材id补上的地址
    var materialUrl: String? = null,
) {
    /** MediaItemEntity.fitType of fit: 1 multiple, 2 loop, 3 static frame. */
    val localFitType: Int
        get() = when (fit?.type) {
            "multiple" -> 1
            "loop" -> 2
            else -> 3
        }

    /** The mime type of the material type. */
    val localMineType: String
        get() = when (type) {
            "gif" -> "image/gif"
            "video" -> "video/mp4"
            else -> "image/jpeg"
        }

    fun isMediaType() = type == "image" || type == "gif" || type == "video"

    fun isSubtitleType() = type == "subtitle"

    fun accept() = isMediaType() || isSubtitleType()
}

/** How a material fills its slot: "multiple", "loop" or "staticFrame". */
data class MaterialDurationFit(var type: String? = null)

data class SubtitleInfo(
    //"center" or "bottom"
    var position: String? = null,
    var text: String? = null,
    var color: String? = null,
)

/** A section's extra data (none is read yet). */
data class SectionExtData(var extra: String? = null)
