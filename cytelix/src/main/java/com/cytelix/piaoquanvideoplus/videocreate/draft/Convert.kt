/*
 * Converts between stored draft JSON and lists of CreatePart, and builds an SDraftData section
 * timeline from such parts. toJson and parseList register the same MediaItemEntity adapter and a
 * matching Uri serializer and deserializer, so JSON written by one can be read back by the other.
 * The loading entry points parse on a child thread through ThreadUtils. createParts2SData runs
 * synchronously and hands its JSON to a callback.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.cytelix.piaoquanvideoplus.util.JsonUtil
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ThreadUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.SentenceText
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.MediaItemEntityAdapter
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.UriDeserializer
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.UriSerializer
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil

fun toJson(any: Any): String {
    val gson = GsonBuilder()
        .registerTypeAdapter(MediaItemEntity::class.java, MediaItemEntityAdapter())
        .registerTypeAdapter(Uri::class.java, UriSerializer())
        .create()
    return gson.toJson(any)
}

/**
 * Each array element is deserialized in turn. If anything throws (malformed text, input that is
 * not an array, or a bad element), the exception is printed. The returned list then holds only the
 * elements added before the failure, so callers get an empty or partial list rather than an error.
 */
fun <T> parseList(json: String?, clazz: Class<T>?): MutableList<T> = mutableListOf<T>().apply {
    try {
        val array: JsonArray = JsonParser().parse(json).asJsonArray
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(MediaItemEntity::class.java, MediaItemEntityAdapter())
            .registerTypeAdapter(Uri::class.java, UriDeserializer())
            .create()
        array.forEach {
            add(gson.fromJson(it, clazz))
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun draftData2CreateParts(json: String?, callback: (createParts: List<CreatePart>) -> Unit) {
    // The callback runs on this background thread, not the main thread, so a caller that touches
    // the UI must switch threads itself.
    ThreadUtils.runChildThread {
        val createParts = getCreateParts(json)
        callback(createParts)
    }
}

fun draftData2CreateParts(
    callback: (createParts: List<CreatePart>) -> Unit,
    bgmcallback: (createParts: BgMusicBean) -> Unit
) {
    ThreadUtils.runChildThread {
        val list = DraftDataDao.DraftLocalCacheImp.queryDraftLists()
        // Only the first draft from the query is restored. When there are no drafts, neither
        // callback is invoked.
        if (null != list && list.size > 0) {
            LogUtils.d(LogUtils.TAG, "draftData2CreateParts")
            val createParts = getCreateParts(list[0].json)
            ThreadUtils.runMainThread {
                callback(createParts)
            }
            // The music callback is posted only when the stored bgmData is non-empty, and it is
            // posted separately after the parts callback.
            if (!list[0].bgmData.isNullOrEmpty()) {
                ThreadUtils.runMainThread {
                    bgmcallback(JsonUtil.json2Bean(list[0].bgmData, BgMusicBean::class.java))
                }
            }
        }
    }
}

fun getCreateParts(json: String? = null): MutableList<CreatePart> = parseList(json, CreatePart::class.java)

/**
 * Runs on the caller's thread. A null list yields an SDraftData with no sections, and the callback
 * is still invoked.
 */
fun createParts2SData(creates: List<CreatePart>?, convertCallback: (json: String) -> Unit) {
    var startTime: Long = 0L
    val sections = mutableListOf<Section>()
    val sdraftData = SDraftData()
    var index = 0
    creates?.forEach { createPart ->
        index++
        val section = Section()
        section.sectionType = "normal"
        // Section indexes start at 1 because index is incremented before it is used.
        section.sectionIndex = index
        section.sectionText = createPart.originalText
        section.duration = CreateUtil.calculatePartDuration(createPart)

        // 片段的开始时间就是前一片段的结束时间
        section.projectTimelineIn = startTime
        // Sections are laid end to end: durations of 3000 and 2000 give spans of 0 to 3000 and
        // 3000 to 5000.
        section.projectTimelineOut = startTime + section.duration
        section.sectionTimeline = getSectionTimeLineData(
            getAudioTrackData(createPart.sentenceTexts),
            getVisionTrackData(createPart.mediaItemEntities)
        )
        // 更新下一个片段的开始时间
        startTime += section.duration
        sections.add(section)
    }
    sdraftData.sections = sections
    sdraftData.systemParam = SystemParam()
    // The cover URL is left empty and the size is fixed at 1280 by 1280, whatever media the parts
    // contain.
    sdraftData.videoMetaData = VideoMetaData(
        coverUrl = "",
        videoHeight = 1280,
        videoWidth = 1280
    )
    convertCallback(JsonUtil.t2Json2(sdraftData))
}

fun getVisionTrackData(mediaItemEntities: List<MediaItemEntity>?): VisionTrack {
    val visionTrack = VisionTrack()
    visionTrack.visionTrackMaterials.apply {
        VisionTrackMaterial()
        // the materials are not filled from the entities
        mediaItemEntities?.forEach { }
    }
    return visionTrack
}

fun getAudioTrackData(voiceConfig: List<SentenceText>): AudioTrack {
    val audioTrack = AudioTrack()
    audioTrack.audioTrackMaterials.apply {
        AudioTrackMaterial()
        // the materials are not filled from the sentences
        voiceConfig.forEach { }
    }
    return audioTrack
}

/**
 * Wraps the two tracks into one SectionTimeline. Either track may be null and is stored as given.
 */
fun getSectionTimeLineData(audioTrackData: AudioTrack?, visionTrackData: VisionTrack?): SectionTimeline =
    SectionTimeline().also {
        it.audioTrack = audioTrackData
        it.visionTrack = visionTrackData
    }
