/*
 * Turns the editor's list of CreatePart objects into an SDraftData tree and serializes it to JSON.
 * build sums the rounded part durations and asks getSections for one "normal" Section per part,
 * laid end to end on the project timeline. When the draft carries background music, build appends
 * a "global" section that spans the whole total. Each section pairs an audio track from
 * getAudioTrackData with a vision track from getVisionTrackData, both placed from that section's
 * start offset. The same rounding formula appears in getSections, getVisionTrackData and build, so
 * section lengths, main track lengths and the total stay equal; changing only one of them breaks
 * that match.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import android.util.Log
import com.cytelix.piaoquanvideoplus.util.JsonUtil
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.draft.AudioTrack
import com.cytelix.piaoquanvideoplus.videocreate.draft.AudioTrackMaterial
import com.cytelix.piaoquanvideoplus.videocreate.draft.BgmInfo
import com.cytelix.piaoquanvideoplus.videocreate.draft.MaterialDurationFit
import com.cytelix.piaoquanvideoplus.videocreate.draft.ProduceVoiceConfig
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.Section
import com.cytelix.piaoquanvideoplus.videocreate.draft.SectionTimeline
import com.cytelix.piaoquanvideoplus.videocreate.draft.SubtitleInfo
import com.cytelix.piaoquanvideoplus.videocreate.draft.SystemParam
import com.cytelix.piaoquanvideoplus.videocreate.draft.VideoMetaData
import com.cytelix.piaoquanvideoplus.videocreate.draft.VisionTrack
import com.cytelix.piaoquanvideoplus.videocreate.draft.VisionTrackMaterial
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.ICreateParts2SData
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils
import java.util.concurrent.CopyOnWriteArrayList

class DefaultCreateParts2SDataImp : ICreateParts2SData {

    companion object {
        /**
         * Multiplier applied to part, text-voice and media durations before they are placed; the
         * rounding steps work on these scaled values.
         */
        const val DURATION_UNIT = 1000L
    }

    override fun getSystemParam(versionCode: Int?) = SystemParam(versionCode = versionCode)

    override fun getVideoMetaData(coverUrl: String, duration: Long, title: String, videoHeight: Int, videoWith: Int) =
        VideoMetaData(
            coverUrl = coverUrl,
            duration = duration,
            title = title,
            videoHeight = videoHeight,
            videoWidth = videoWith
        )

    /**
     * Builds one section per part, in list order, with each section starting where the previous
     * one ended: parts rounded to 3,000,000 and 2,000,000 give [0, 3,000,000] and [3,000,000,
     * 5,000,000]. An empty list gives an empty result.
     */
    override fun getSections(createParts: CopyOnWriteArrayList<CreatePart>): List<Section> {
        val list = ArrayList<Section>()
        // 起始时间
        var projectTimelineIn: Long = 0
        for ((i, part) in createParts.withIndex()) {
            val section = Section()
            // sectionIndex is 1-based. The duration below scales the estimate and rounds it to the
            // nearest multiple of 1,000,000 with Math.rint, which breaks ties to even: 2,600
            // becomes 3,000,000, 1,500 becomes 2,000,000, and 2,500 also becomes 2,000,000.
            val index = i + 1
            //按照秒算得到取整后的整数毫秒
            val duration =
                Math.rint((CreateUtil.estimatePartDuration(part, true) * DURATION_UNIT).toDouble() / 1000000).toLong() * 1000000
            section.apply {
                sectionIndex = index
                sectionType = "normal"
                sectionText = part.subTitleText
                this.duration = duration
                this.projectTimelineIn = projectTimelineIn
                this.projectTimelineOut = (projectTimelineIn + duration)
                sectionTimeline = SectionTimeline(
                    getAudioTrackData(
                        partStartDuration = projectTimelineIn,
                        createPart = part
                    ),
                    getVisionTrackData(
                        partStartDuration = projectTimelineIn,
                        createPart = part
                    )
                )
            }
            list.add(section)
            //为下一段落计算起始时间
            projectTimelineIn = (projectTimelineIn + duration)
        }
        return list
    }

    /**
     * 获取当前段落的音轨模型
     */
    private fun getAudioTrackData(partStartDuration: Long, createPart: CreatePart): AudioTrack {

        // Holds at most one material, either a generated voice or the recorded merged voice,
        // chosen by voiceSource.
        val list = ArrayList<AudioTrackMaterial>()

        val textVoiceDurationValue = createPart.textVoiceDuration
        // Always zero, so each voice material is read from its own start.
        val diffTime = 0L
        // 当前段落的语音时长
        val duration = when {
            // Voice source 1 uses the synthesized text duration scaled by DURATION_UNIT; voice
            // source 2 uses the recorded clip's duration as stored, without scaling. Any other
            // source, or a voice that is not ready, yields 0 and an empty track.
            createPart.voiceSource == 1 && createPart.sentenceVoiceCompleted -> {
                textVoiceDurationValue * DURATION_UNIT
            }
            createPart.voiceSource == 2 && createPart.recordVoiceAvailable() -> {
                createPart.recordMergedVoice!!.duration
            }
            else -> 0L
        }

        // 语音草稿参数
        if (createPart.voiceSource == 1 && createPart.sentenceVoiceCompleted) {
            // Placed from the section start for its own voice length, which is not clipped to the
            // section's rounded duration; it is synthesized at volume 100 with the part's pitch,
            // speech rate and voice name.
            val genInstance = AudioTrackMaterial(
                timelineDuration = duration,
                timelineIn = partStartDuration,
                timelineOut = partStartDuration + duration,
                type = "voice",
                voiceType = "produce",
                startTime = diffTime,
                endTime = duration,
                produceVoiceConfig = ProduceVoiceConfig(
                    channel = "aliyun",
                    pitchRate = createPart.voiceConfig.getPitchRate(),
                    speechRate = createPart.voiceConfig.getSpeechRate(),
                    voice = createPart.voiceName,
                    volume = 100
                )
            )
            list.add(genInstance)
        } else if (createPart.voiceSource == 2 && createPart.recordVoiceAvailable()) {
            // The recorded voice keeps its OSS material id, or null when ossMaterial is null, and
            // uses its own type as voiceType.
            createPart.recordMergedVoice?.let {
                val materialInstance = AudioTrackMaterial(
                    id = it.ossMaterial?.materialId,
                    timelineDuration = duration,
                    timelineIn = partStartDuration,
                    timelineOut = partStartDuration + duration,
                    type = "voice",
                    voiceType = it.type,
                    startTime = diffTime,
                    endTime = duration
                )
                list.add(materialInstance)
            }
        }
        // Count and duration follow the list and the voice length, so a part without voice gives
        // an empty track with count 0 and duration 0.
        return AudioTrack(list, list.size, duration)
    }

    /**
     * 获取当前段落的视频轨素材模型
     */
    private fun getVisionTrackData(partStartDuration: Long, createPart: CreatePart): VisionTrack {
        val list = ArrayList<VisionTrackMaterial>()
        // Media items are laid out back to back from the section start; this variable carries each
        // item's end into the next item.
        var currentStartDuration = partStartDuration
        for (item in createPart.mediaItemEntities) {
            // 如果素材本身是视频，则选择本身时长力度，如果素材是图片，则选择用户选择或者减剪后的时长
            val timelineDuration =
                item.getMediaDuration(false) * DURATION_UNIT
            // Only maxDuration moves the timeline; the material's duration field uses
            // getMediaDuration instead, and the two values can differ.
            val maxDuration =
                CreateUtil.getMediaRealDuration(createPart, item) * DURATION_UNIT
            // 时间轴起始位置为上一次的结束位置
            val startPosition = currentStartDuration
            currentStartDuration += maxDuration
            // 素材区域 素材起始位置
            val materialInPosition = item.startTime * DURATION_UNIT
            // 素材区域 素材截止位置
            val materialOutPosition = if (item.endTime != 0L) {
                item.endTime * DURATION_UNIT
            } else {
                timelineDuration
            }

            // canvasFillType is "complete" only for CENTER_INSIDE. Volume becomes a gain, so 80
            // gives 0.8. fitType 1 maps to "multiple", 2 to "loop", and any other value, 0
            // included, to "staticFrame".
            list.add(
                VisionTrackMaterial(
                    duration = timelineDuration,
                    id = item.mMaterialInfo?.materialId,
                    type = item.mMaterialInfo?.materialType,
                    width = item.width,
                    height = item.height,
                    startTime = materialInPosition,
                    endTime = materialOutPosition,
                    timelineIn = startPosition,
                    timelineOut = currentStartDuration,
                    canvasFillType = if (item.scaleType == DrawUtils.ScaleType.CENTER_INSIDE) {
                        "complete"
                    } else {
                        "full"
                    },
                    volumeGain = (item.volume / 100.0f),
                    fit = MaterialDurationFit(
                        when (item.fitType) {
                            1 -> {
                                "multiple"
                            }

                            2 -> {
                                "loop"
                            }

                            else -> {
                                "staticFrame"
                            }
                        },
                    )
                )
            )
        }
        // 录音识别文字生成的字幕轨
        if (createPart.voiceSource == 2 && createPart.subtitleSource == 1) {
            // Each recognized text's begin and end are used as given, without adding
            // partStartDuration or scaling; a text from 1,200 to 3,400 gets duration 2,200.
            val texts = createPart.recordVoiceTranslateTexts
            for (text in texts) {
                val size = text.endTime - text.beginTime
                // The subtitle is centered when the part has no media items and placed at the
                // bottom otherwise.
                val subtitleTrackMaterial = VisionTrackMaterial(
                    duration = size,
                    timelineIn = text.beginTime,
                    timelineOut = text.endTime,
                    subtitleInfo = SubtitleInfo(
                        position = if (createPart.mediaItemEntities.isEmpty()) {
                            "center"
                        } else {
                            "bottom"
                        },
                        text = text.text,
                        color = "#FFFFFF"
                    ),
                    type = "subtitle"
                )
                list.add(subtitleTrackMaterial)
            }
        }
        // 主轨时长取整 四舍五入
        val mainTrackDuration =
            Math.rint(CreateUtil.estimatePartDuration(createPart, true).toDouble() * DURATION_UNIT / 1000000).toLong() * 1000000
        // The count covers media and subtitle materials together. The main track length uses the
        // same rounding as getSections, so it equals the section duration even when the laid-out
        // media run longer or shorter.
        return VisionTrack(list.size, mainTrackDuration, list)
    }

    /**
     * Assembles the full draft and returns its JSON, or an empty string if serialization throws.
     */
    override fun build(draftProject: DispatchDraftHandleMessage): String {
        // 记录全局参数
        val data = SDraftData()
        // allDuration therefore equals the last section's projectTimelineOut. Rounding the sum
        // once could differ: two parts of 1,400 give 2,000,000 here but would give 3,000,000.
        val parts = draftProject.createParts
        // Like section durations, each part is rounded before summing allDuration.
        val allDuration = parts.sumOf {
            Math.rint((CreateUtil.estimatePartDuration(it, true) * DURATION_UNIT).toDouble() / 1000000).toLong() * 1000000
        }
        // 视频值参数设置
        val videoMetaData = getVideoMetaData(
            coverUrl = draftProject.ex?.coverUrl ?: "",
            duration = allDuration,
            title = draftProject.ex?.title ?: "",
            videoHeight = 1280,
            videoWith = 1280
        )
        // 段落参数
        data.sections = getSections(parts).toMutableList()
        // When ex or bgmInfo is null, no global section is added.
        draftProject.ex?.bgmInfo?.let { bgm ->
            data.sections?.let {
                it.add(buildBgmSection(it.size + 1, bgm, allDuration))
            }
        }
        // 系统参数设置
        data.apply {
            // The system param version code is fixed at 2, and the metadata, with its fixed 1280
            // by 1280 size, is attached after the sections.
            systemParam = getSystemParam(2)
            this.videoMetaData = videoMetaData
        }
        LogUtils.d("DefaultCreateParts2SDataImp", "结构化数据总时长：${allDuration}")
        // 返回构建的body信息
        val sJson = try {
            // Any % not followed by two hex digits is escaped, so "50%" becomes "50%25" while an
            // existing "%20" is left alone.
            JsonUtil.t2Json2(data).replace(Regex("%(?![0-9a-fA-F]{2})"), "%25")
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        Log.e("sJson", "save = $sJson")
        return sJson
    }

    /**
     * 构建 bgm
     * @param sectionIndex int 段落索引
     * @param allPartsDuration 此处传入所有段落累加算出的总时长，而非实际总时长（因为实际起始限制）,所以保证与段落时长总和一致
     */
    private fun buildBgmSection(
        sectionIndex: Int,
        bgMusicBean: BgMusicBean,
        allPartsDuration: Long
    ): Section {
        // The section runs from 0 to allPartsDuration and holds one bgm material. Its start, end
        // and volume gain are taken from the music bean as they are, and the track count is fixed
        // at 1.
        return Section(
            sectionIndex = 0,
            duration = allPartsDuration,
            projectTimelineIn = 0L,
            projectTimelineOut = allPartsDuration,
            sectionType = "global"
        ).apply {
            sectionTimeline = SectionTimeline(
                audioTrack = AudioTrack(
                    mutableListOf(
                        AudioTrackMaterial(
                            timelineIn = 0L,
                            timelineOut = allPartsDuration,
                            type = "voice",
                            voiceType = "bgm",
                            startTime = bgMusicBean.startTime,
                            endTime = bgMusicBean.endTime,
                            volumeGain = bgMusicBean.volume,
                            bgmInfo = BgmInfo(
                                musicId = bgMusicBean.mediaId,
                                originType = bgMusicBean.originType,
                                selectVoiceType = bgMusicBean.selectVoiceType
                            )

                        )
                    ),
                    1, allPartsDuration
                )
            )
        }
    }
}
