/*
 * Holds the editable state of one storyboard part: its source text and per-sentence translations,
 * the chosen voice and its settings, recorded clips and their merged result, and the ordered media
 * chain. Callers change the fields directly. The clear and reset methods return groups of fields
 * to their defaults. The computed properties choose between synthesized and recorded data based on
 * voiceSource and subtitleSource. Identity depends on partId alone.
 */
package com.cytelix.piaoquanvideoplus.videocreate

import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil
import java.io.File
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.Transient

data class CreatePart(
    var partId: Int = 0,
    var selected: Boolean = false,
    /**
     * 语音来源, 0.文本合成语音, 1.自定义上传语音, 2.录音
     */
    var voiceSource: Int = 0,
    /**
     * 字幕来源, 0.原文，1.译文
     */
    var subtitleSource: Int = 0,
    /**
     * 是否有文字配音
     */
    @Deprecated("since 2.3.7 ，新增lastSentenceText")
    var hasText: Boolean = false,

    /**
     * 最后一句合成成功的话
     */
    @Transient
    var lastSentenceText: String = "",

    /**
     * 原文
     */
    var originalText: String = "",

    /**
     * 原文 对应的译文
     */
    var sentenceTexts: CopyOnWriteArrayList<SentenceText> = CopyOnWriteArrayList(),
    /**
     * 所有sentence文本合成语音状态，成功或者失败:true，
     */
    var sentenceVoiceCompleted: Boolean = false,

    /**
     * 录音语音
     */
    @Transient
    var recordVoiceParts: CopyOnWriteArrayList<RecordPartVoice> = CopyOnWriteArrayList(),
    /**
     * 录音整理后语音
     */
    var recordMergedVoice: RecordMergedVoice? = null,
    /**
     * 临时录音片段合并后的语音
     */
    var tempRecordMergedVoice: RecordPartVoice? = null,
    /**
     * 录音识别后的翻译文本
     */
    var recordVoiceTranslateTexts: MutableList<RecordVoiceTranslateText> = arrayListOf(),
    /**
     * 录音合成状态，0代表默认状态，1代表正在合成中，2代表合成完成
     */
    var recordVoiceStatus: Int = 0,
    /**
     * 配音人名称
     */
    var voiceName: String = "Aida",
    /**
     * 配音人支持的配置
     */
    var voiceConfig: VoiceConfig = VoiceConfig(),

    /**
     * 头像
     */
    var voiceAvatar: String = "",

    /**
     * 性别 男1 女2
     */
    var voiceSpeakerGender: Int = 1,

    /**
     * 是否有使用配音
     */
    @Deprecated("since 2.3.7 根据voiceSource判断")
    var hasUseVoice: Boolean = false,
    /**
     * 当前part包含的媒体链实体，按照顺序依次处理
     */
    var mediaItemEntities: CopyOnWriteArrayList<MediaItemEntity> = CopyOnWriteArrayList()
) : Serializable {

    /**
     * 当前分镜是否没有原文、媒体和录音
     */
    fun isEmpty(): Boolean {
        // sentenceTexts is not checked, so a part whose original text is only whitespace, with no
        // media and no merged recording, counts as empty even when translations exist.
        return originalText.isBlank() && mediaItemEntities.isEmpty() && recordMergedVoice == null
    }

    fun clearRecordMergeData() {
        // Resetting both sources to 0 switches the part back to text-synthesized voice and
        // original-text subtitles; recordVoiceParts and tempRecordMergedVoice are left unchanged.
        voiceSource = 0
        subtitleSource = 0
        recordMergedVoice = null
        recordVoiceStatus = 0
        recordVoiceTranslateTexts.clear()
    }

    fun clearRecordPartData() {
        recordVoiceParts.clear()
    }

    fun clearAllRecordData() {
        clearRecordMergeData()
        clearRecordPartData()
    }

    /**
     * 重置配音配置
     */
    fun resetSynthesizerConfig() {
        voiceName = "Aida"
        voiceConfig = VoiceConfig()
        voiceAvatar = ""
        voiceSpeakerGender = 1
    }

    /**
     * 获取语音总时长
     */
    val textVoiceDuration: Int get() {
        // For a recording, the merged duration is divided by 1000 with integer truncation, so 4500
        // gives 4, and a missing merged voice gives 0. Otherwise each sentence's voiceDuration is
        // added with no scaling.
        if (voiceSource == 2) {
            LogUtils.d("CreatePart", "录音的时长:${recordMergedVoice?.duration?.toInt()}")
            return (recordMergedVoice?.duration?.toInt() ?: 0) / 1000
        }
        var totalDuration = 0
        sentenceTexts.forEach { totalDuration += it.voiceDuration }
        return totalDuration
    }

    /**
     * 获取媒体总时长
     */
    fun getMediaTotalDuration(): Int {
        var totalDuration = 0
        mediaItemEntities.forEach { totalDuration += it.getMediaDuration() }
        return totalDuration
    }

    /**
     * 获取字幕文本
     */
    val subTitleText: String get() {
        // Any subtitleSource other than 0 uses the translated text that CreateUtil builds from
        // this part.
        return if (subtitleSource == 0) {
            originalText
        } else {
            CreateUtil.translateText2PlainText(this)
        }
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        //id相同即视为同一个part
        if (javaClass != other?.javaClass) return false

        other as CreatePart

        // Only partId is compared, replacing the data-class equality, and hashCode returns partId
        // to match it, so copies with the same id collide in sets and maps.
        if (partId != other.partId) return false

        return true
    }

    override fun hashCode(): Int {
        return partId
    }

    fun recordVoiceAvailable(): Boolean {
        // False when there is no merged voice, its path is null, or the file is gone from disk.
        return recordMergedVoice?.path?.let { File(it).exists() } ?: false
    }

    fun isReady(): Boolean {
        return false
    }

    override fun toString(): String {
        // Lists every constructor property, including the transient and deprecated ones.
        return "CreatePart(partId=$partId, selected=$selected, voiceSource=$voiceSource, subtitleSource=$subtitleSource, " +
                "hasText=$hasText, lastSentenceText=$lastSentenceText, originalText=$originalText, sentenceTexts=$sentenceTexts, " +
                "sentenceVoiceCompleted=$sentenceVoiceCompleted, recordVoiceParts=$recordVoiceParts, recordMergedVoice=$recordMergedVoice, " +
                "tempRecordMergedVoice=$tempRecordMergedVoice, recordVoiceTranslateTexts=$recordVoiceTranslateTexts, " +
                "recordVoiceStatus=$recordVoiceStatus, voiceName=$voiceName, voiceConfig=$voiceConfig, voiceAvatar=$voiceAvatar, " +
                "voiceSpeakerGender=$voiceSpeakerGender, hasUseVoice=$hasUseVoice, mediaItemEntities=$mediaItemEntities)"
    }


}
