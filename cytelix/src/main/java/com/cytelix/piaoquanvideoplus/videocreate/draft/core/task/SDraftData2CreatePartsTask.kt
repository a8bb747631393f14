/*
 * Turns a stored draft description into the preview data the editor needs: a list of CreatePart
 * segments, one optional background track, and the draft's video metadata. call() fetches the
 * draft JSON by id through the remote cache. sData2CreatePart starts from JSON the caller already
 * has. Both paths then walk the sections in order. Normal sections become parts, taking their
 * voice from the first audio material and their media and subtitles from the vision track. Global
 * sections supply the music. Downloads, lookups and logging run synchronously through the
 * DraftIOComponentManager, so the task is meant to run off the main thread as a Callable.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.task

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.cytelix.piaoquanvideoplus.bean.User
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.util.JsonUtil
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.RecordMergedVoice
import com.cytelix.piaoquanvideoplus.videocreate.RecordVoiceTranslateText
import com.cytelix.piaoquanvideoplus.videocreate.VoiceConfig
import com.cytelix.piaoquanvideoplus.videocreate.VoiceData
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.db.OssMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftPreviewData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ReportDraftExtParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.VisionTrackMaterial
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.DraftIOComponentManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.PushItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.checkResponseAvailable
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.pushDraftLog
import com.cytelix.piaoquanvideoplus.videocreate.util.DrawUtils
import java.io.File
import java.util.concurrent.Callable

/**
 * draftId is checked only in call(). It is also copied into the download logs and into the
 * returned DraftPreviewData, so sData2CreatePart passes it on even when it is null.
 */
class SDraftData2CreatePartsTask constructor(
    private val draftId: String?,
    private val draftIOComponentManager: DraftIOComponentManager
): Callable<DraftPreviewData> {

    companion object{
        const val TAG = "SData2CreatePartsTask"
    }

    /**
     * Returns early from inside runCatching, because runCatching is inline. A missing remote
     * cache, a null JSON body or any fetch or parse error all fall through to the exception at the
     * end. Parse errors are only printed.
     */
    override fun call(): DraftPreviewData {
        // A null or blank id fails here with IllegalStateException before any network access.
        check(!draftId.isNullOrBlank()) { "draftId.isNullOrBlank()" }
        //拉取草稿JSON并解析
        draftIOComponentManager.remoteCacheInstance?.let {
          runCatching{
              val json = it.getSDataByDraftId(draftId!!).checkResponseAvailable(tag = "getSDataByDraftId")
              if(json != null){
                  Log.e(TAG,"sJson get = $json")
                  val sData = JsonUtil.json2Bean(json, SDraftData::class.java)
                  // Failures inside sDraftData2CreateParts that escape their own runCatching
                  // blocks are also caught by the enclosing runCatching and turned into the final
                  // exception.
                  return sDraftData2CreateParts(sData)
              }
          }.onFailure { it.printStackTrace() }
        }
        // Reached whenever no preview data was returned above, so callers of the Callable see a
        // single failure type.
        throw IllegalStateException("SDraftData2CreatePartsTask Fail")
    }


   /**
    * Skips the remote fetch but keeps the same conversion. JSON parsing errors propagate to the
    * caller here instead of being swallowed.
    */
   fun sData2CreatePart(sDataJson: String): DraftPreviewData {
       val sData = JsonUtil.json2Bean(sDataJson, SDraftData::class.java)
       return sDraftData2CreateParts(sData)
    }

    /**
     * Sections of any type other than "normal" or "global" are ignored. Part order follows section
     * order.
     */
    private fun sDraftData2CreateParts(draftData:SDraftData):DraftPreviewData{
        val list = mutableListOf<CreatePart>()
        // Overwritten by each qualifying global section, so the last one with valid music wins.
        var bgMusicBean: BgMusicBean? = null
        draftData.sections?.let { sections ->
            sections.forEachIndexed { index, section ->
                if (section.sectionType == "normal") {
                    val createPart = CreatePart()
                    // The section's own index takes priority. The loop position is only a
                    // fallback, so two sections can share a partId.
                    createPart.partId = section.sectionIndex ?: index
                    createPart.originalText = section.sectionText ?: ""
                    //获取语音信息
                    section.sectionTimeline?.audioTrack?.audioTrackMaterials?.let { materials ->
                        if (materials.isNotEmpty()) {
                            // Only the first audio material decides the voice; any later ones are
                            // not read.
                            val firstMaterial = materials[0]
                            // voiceSource is set to 1 before the channel check, so a produced
                            // voice keeps source 1 even when the speaker lookup fails or the
                            // channel does not match.
                            if (firstMaterial.voiceType == "produce") {
                                //人工智能
                                createPart.voiceSource = 1
                                firstMaterial.produceVoiceConfig?.let { produceVoiceConfig ->
                                    if (produceVoiceConfig.channel == "aliyun") {
                                        draftIOComponentManager.remoteCacheInstance?.let {
                                            //音色
                                            val speaker = produceVoiceConfig.voice ?: "Ruoxi"
                                            val voiceResult = runCatching { it.getSpeakerInfo(speaker).checkResponseAvailable<VoiceData>() }
                                            if(voiceResult.isSuccess){
                                                val vd = voiceResult.getOrNull()
                                                createPart.voiceName = speaker
                                                // Maps the stored rates onto percentages: for
                                                // example a speech rate of 0 gives (0 + 500) / 10 =
                                                // 50, and 500 gives 100.
                                                createPart.voiceConfig = VoiceConfig(speedRatePercent = (produceVoiceConfig.getSpeechRate() + 500) / 10, pitchRatePercent = (produceVoiceConfig.getPitchRate() + 500) / 10)
                                                createPart.voiceSource = 1
                                                // A successful but empty response still configures
                                                // the part, falling back to gender 1 and an empty
                                                // avatar.
                                                createPart.voiceSpeakerGender = vd?.gender
                                                    ?: 1
                                                createPart.voiceAvatar = vd?.avatarUrl ?: ""
                                            }
                                            voiceResult.onFailure { it.printStackTrace() }
                                        }
                                    }
                                }
                            } else if (firstMaterial.voiceType == "local" || firstMaterial.voiceType == "speech") {
                                //从OSS准备音频文件
                                val result = runCatching {
                                    // The downloader may be absent, which yields a null path and,
                                    // below, a deliberate exception.
                                    val mp3Path = draftIOComponentManager.downloaderInstance?.startDownload(firstMaterial)
                                    // Only "speech" materials look up the owner's avatar. The
                                    // material id is sent as a string, and a null response falls
                                    // back to an empty avatar.
                                    val speakerAvatar  = if(firstMaterial.voiceType == "speech") {
                                        draftIOComponentManager.remoteCacheInstance?.getMaterialOwnerUserInfo(firstMaterial.id.toString()).checkResponseAvailable<User>()?.avatarUrl
                                            ?: ""
                                    }else{
                                        ""
                                    }

                                    if(mp3Path != null){
                                        val mp3Duration = VideoUitls.getDuration(mp3Path)
                                        val mergeVoice = RecordMergedVoice(mp3Path, mp3Duration, hasMerged = false, subtitleSegments = null
                                            ,speakerAvatar = speakerAvatar, firstMaterial.voiceType ?: "")
                                        mergeVoice
                                    }else{
                                        // Forces the failure branch, so a part whose audio could
                                        // not be fetched keeps its default voiceSource and gets no
                                        // recorded voice.
                                        throw NullPointerException()
                                    }
                                }
                                // Setting voiceSource 2 and subtitleSource 1 here is what lets the
                                // vision loop below collect subtitles. The audio track must
                                // therefore be handled before the vision track.
                                if(result.isSuccess){
                                    createPart.recordMergedVoice = result.getOrNull()
                                    //使用录音的翻译文字
                                    createPart.voiceSource = 2
                                    createPart.subtitleSource = 1
                                }
                                result.onFailure { it.printStackTrace() }
                            }
                        }
                    }
                    //获取素材与字幕
                    section.sectionTimeline?.visionTrack?.visionTrackMaterials?.let { visionTrackMaterials ->
                        visionTrackMaterials.forEach { visionTrackMaterial ->
                            if (visionTrackMaterial.accept()) {
                                // Inside run, bare names such as duration and startTime refer to
                                // the material. The item's own fields need explicit this inside
                                // apply.
                                visionTrackMaterial.run {
                                    if (isMediaType()) {
                                        val mediaItem = AlbumMediaItem().apply {
                                            // Times are divided by 1000 with truncation, so a
                                            // stored startTime of 2500 becomes 2. Null values
                                            // become 0.
                                            this.duration = (this@run.duration ?: 0L) / 1000
                                            this.startTime = (this@run.startTime ?: 0L) / 1000
                                            this.endTime = (this@run.endTime ?: 0L) / 1000
                                            // Gain is scaled to a percentage: 0.8 gives 80, and a
                                            // missing gain gives 100.
                                            this.volume = ((this@run.volumeGain ?: 1f) * 100).toInt()
                                            // Only the fill type "full" crops. Every other value,
                                            // including null, fits the whole frame inside.
                                            this.scaleType = if (canvasFillType == "full") DrawUtils.ScaleType.CENTER_CROP else DrawUtils.ScaleType.CENTER_INSIDE
                                            this.fitType = localFitType
                                            this.mimeType = localMineType
                                        }
                                        //查询素材的本地路径，为空时上报下载日志
                                        val result = runCatching {
                                            // The cached local path only decides whether the
                                            // download start and success events are logged. The
                                            // downloader is called either way.
                                            val localPath =  OssMaterialModel.getLocalPath(visionTrackMaterial.id)
                                            if(localPath.isNullOrEmpty()){
                                                pushDraftLog(PushItem.MATERIAL_DRAFT_DOWNLOAD_START, ReportDraftExtParams(
                                                    draftId = draftId, materialGroupId = visionTrackMaterial.id.toString(),
                                                    materialUrl = visionTrackMaterial.materialUrl, materialCategoryId = visionTrackMaterial.type, source = visionTrackMaterial.type, pr = ""))
                                            }
                                            // A null path here later makes File construction
                                            // throw, so the item is dropped rather than added
                                            // without a uri.
                                            val materialPath = draftIOComponentManager.downloaderInstance?.startDownload(visionTrackMaterial)
                                            if(localPath.isNullOrEmpty()){
                                                pushDraftLog(PushItem.MATERIAL_DRAFT_DOWNLOAD_SUCCEED, extParams = ReportDraftExtParams(
                                                            draftId = draftId, materialGroupId = visionTrackMaterial.id.toString(),
                                                            materialUrl = visionTrackMaterial.materialUrl.orEmpty(), materialCategoryId = visionTrackMaterial.type.orEmpty(), source = "netMaterial", pr = BinaryUtil.calculateBase64Md5(materialPath)))
                                            }
                                            // Width and height come from the downloaded file
                                            // itself rather than from the material's stored size.
                                            val size = getVisionMaterialSize(visionTrackMaterial, materialPath)
                                            val width = size[0]
                                            val height = size[1]
                                            mediaItem.width = width
                                            mediaItem.height = height
                                            // Only items whose whole block succeeded reach
                                            // mediaItemEntities; failed items are logged and
                                            // skipped.
                                            Uri.fromFile(File(materialPath))
                                        }
                                        if(result.isSuccess){
                                            mediaItem.uri = result.getOrNull()
                                            createPart.mediaItemEntities.add(mediaItem)
                                        }
                                        result.onFailure {
                                            it.printStackTrace()
                                            Log.e("SData2CreatePartsTask","oss material download fail : ${it.cause?.message}")
                                        }
                                    } else if (isSubtitleType() && createPart.voiceSource == 2 && createPart.subtitleSource == 1) {
                                        //保存录音字幕到段落中
                                        val recordVoiceTranslateText = RecordVoiceTranslateText(
                                            text = subtitleInfo?.text ?: "",
                                            beginTime = timelineIn ?: 0L,
                                            endTime = timelineOut ?: 0L,
                                        )
                                        // Subtitles are appended in track order. They are sorted
                                        // by begin time after the loop.
                                        createPart.recordVoiceTranslateTexts.add(recordVoiceTranslateText)
                                    } else {}
                                }
                            }
                        }
                    }
                    //录音翻译文字为空时 填充文案
                    if(createPart.voiceSource == 2 && createPart.recordVoiceAvailable()){
                        // With no subtitles, one placeholder entry is added that spans from 0 to
                        // the recorded duration and carries the prompt text for the user.
                        if (createPart.recordVoiceTranslateTexts.isEmpty() ) {
                            createPart.recordVoiceTranslateTexts = mutableListOf(RecordVoiceTranslateText("", 0L, createPart.recordMergedVoice?.duration
                            ?: 0L, "录音未识别到文字，点击输入"))
                        }else{
                            // Sorting keeps subtitles in time order even when the vision track
                            // listed them out of order.
                            if(createPart.recordVoiceTranslateTexts.size > 1) {
                                createPart.recordVoiceTranslateTexts.sortBy {
                                    it.beginTime
                                }
                            }
                        }
                        // Set for every part that reaches this block, whether or not a placeholder
                        // was added.
                        createPart.recordVoiceStatus = 3
                    }

                    // Parts are added even when voice or media steps failed, so a section always
                    // yields a part, possibly with defaults.
                    list.add(createPart)
                }else if(section.sectionType == "global"){
                    //全局BGM
                    section.sectionTimeline?.audioTrack?.audioTrackMaterials?.let { audioMaterials->
                        if(audioMaterials.isNotEmpty()){
                            val firstAudioMaterial = audioMaterials[0]
                            // Only a first material typed "voice" with voiceType "bgm" counts as
                            // background music; anything else leaves the previous value.
                            if(firstAudioMaterial.type == "voice" && firstAudioMaterial.voiceType == "bgm"){
                                //audioMaterial 中有musicID 和 originType
                                firstAudioMaterial.bgmInfo?.let { bgmInfo->
                                    draftIOComponentManager.remoteCacheInstance?.let {
                                        // The !! turns a null response into a failure, so the
                                        // branch below only runs with real music info.
                                        val musicResult = runCatching{ it.getBgmInfo(bgmInfo.musicId,bgmInfo.originType).checkResponseAvailable<VideoChooseMusicBean>()!! }
                                        if(musicResult.isSuccess){
                                            val musicInfo = musicResult.getOrThrow()
                                            // selectVoiceType 2 picks the accompaniment path and
                                            // also sets hasSplitAccompaniment. Any other value
                                            // uses the normal music path.
                                            val musicPath = if(firstAudioMaterial.bgmInfo?.selectVoiceType == 2) musicInfo.accompanimentPath.orEmpty() else musicInfo.musicPath.orEmpty()
                                            // Trim points are copied as stored, without the
                                            // division by 1000 applied to vision items. A missing
                                            // volume defaults to 0.3.
                                            bgMusicBean = BgMusicBean(musicPath = musicPath, trimIn = firstAudioMaterial.startTime
                                                ?: 0L, trimOut = firstAudioMaterial.endTime ?: 0L
                                                , volume = firstAudioMaterial.volumeGain ?: 0.3f, musicName = musicInfo.musicName
                                                , musicId = musicInfo.musicId, originType = musicInfo.originType
                                                ,hasSplitAccompaniment = firstAudioMaterial.bgmInfo?.selectVoiceType == 2, selectVoiceType = firstAudioMaterial.bgmInfo?.selectVoiceType ?: 1).apply { coverUrl = musicInfo.coverUrl }
                                        }
                                        musicResult.onFailure {
                                            it.printStackTrace()
                                            Log.e(TAG,"get bgm info fail : ${it.cause?.message}")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The background music is null when no global section supplied valid music.
        return DraftPreviewData(list,bgMusicBean,videoMetaData = draftData.videoMetaData, draftId = draftId)
    }

    /**
     * Returns a two-element array, with width first and height second. Any exception while reading
     * the file yields 100 × 100.
     */
    private fun getVisionMaterialSize(visionTrackMaterial: VisionTrackMaterial, localPath: String?):IntArray{
        val result = runCatching {
            val size = IntArray(2)
            // Types other than "image", "gif" and "video" skip both branches and return 0 × 0,
            // which is not treated as a failure.
            when (visionTrackMaterial.type) {
                "image", "gif" -> {
                    // Reads only the header bounds without decoding pixels. If the file cannot be
                    // decoded, BitmapFactory sets outWidth and outHeight to -1 rather than
                    // throwing, so -1 is returned instead of the fallback.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(localPath, options)
                    size[0] = options.outWidth
                    size[1] = options.outHeight
                }
                "video" -> {
                    val cover = MediaMetadataRetriever()
                    try {
                        cover.setDataSource(localPath)
                        val width = cover.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        val height = cover.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        // A video without width or height metadata throws here, which leads to the
                        // 100 × 100 fallback.
                        size[0] = width!!.toInt()
                        size[1] = height!!.toInt()
                    } finally {
                        // The retriever is released even when setDataSource or parsing fails.
                        cover.release()
                    }
                }
            }
            Log.e("SData2CreatePartsTask","type = ${visionTrackMaterial.type} , saved width = ${visionTrackMaterial.width} , height = ${visionTrackMaterial.height}" +
                    " , real width = ${size[0]} , height = ${size[1]} , localPath = $localPath")
            size
        }
        //读取失败时使用默认尺寸
        return if(result.isSuccess){
            // This is the size measured from the file, which may differ from the size saved in the
            // draft.
            result.getOrThrow()
        }else{
            // This is the fallback size of 100 × 100, used whenever measuring fails.
            IntArray(2){ 100 }
        }
    }
}
