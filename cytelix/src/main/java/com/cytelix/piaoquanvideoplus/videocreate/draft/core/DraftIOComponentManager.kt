/*
 * Saves drafts to and loads them from local and remote storage, using an uploader, downloader,
 * local cache, remote cache and parts-to-sdata converter that the companion Builder injects. On
 * upload, uploader ensures a draft id exists and uploads each media item and recorded voice,
 * reusing stored OssMaterialModel records when one matches. save then picks and uploads a cover,
 * builds sdata, caches it in LruSDataManager, saves remotely and writes the local DB. downloader
 * either serves the local DB copy or runs SDraftData2CreatePartsTask, posts the result through
 * EventBus and feeds it back into uploader. Both paths block the calling thread on futures, and
 * sDraftData2CreatePartsTasks lets cancelDownload reach a running download.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core

import android.net.Uri
import android.os.SystemClock
import android.util.Log

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.JsonUtil
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.VideoUitls
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.RecordPartVoice
import com.cytelix.piaoquanvideoplus.videocreate.RecordVoiceTranslateText
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.db.OssMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.DownloadType
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftBean
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftPreviewData
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.IDraftRemoteCache
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import com.cytelix.piaoquanvideoplus.videocreate.draft.ReportDraftExtParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.DefaultCreateParts2SDataImp
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LruSDataManager
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.SDraftData2CreatePartsTask
import com.cytelix.piaoquanvideoplus.videocreate.draft.parseList
import com.cytelix.piaoquanvideoplus.videocreate.draft.toJson
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService
import com.cytelix.piaoquanvideoplus.videocreate.service.UploadEvent
import com.cytelix.piaoquanvideoplus.videocreate.service.sendUploadEvent

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask

import org.greenrobot.eventbus.EventBus

/**
 * Instances are meant to come from Builder.build, because every collaborator property has a
 * private setter and is assigned only there.
 */
class DraftIOComponentManager {
    private var TAG = javaClass.simpleName
    /**
     * In-flight download tasks keyed by draft id, which may be null; every read and write locks on
     * the map itself, because downloader and cancelDownload can run on different threads.
     */
    private val sDraftData2CreatePartsTasks: HashMap<String?, FutureTask<DraftPreviewData>> = HashMap()
    /**
     * Set to 1 when uploader starts, 3 after a remote save succeeds and 2 when the remote save
     * throws; volatile so a thread calling getCurUploadStatus sees the latest write.
     */
    @Volatile
    private var mCurUploadStatus = 1
    var uploaderInstance: IDraftUploader? = null
        get() = field
        private set
    var downloaderInstance: IDraftDownloader? = null
        get() = field
        private set
    var remoteCacheInstance: IDraftRemoteCache? = null
        get() = field
        private set
    var localCacheInstance: IDraftLocalCache? = null
        get() = field
        private set
    var createParts2SDataInstance: ICreateParts2SData? = null
        get() = field
        private set

    /**
     * True only if the path is non-null, the file exists on disk, and OssMaterialModel reports a
     * local record for the Base64 MD5 that BinaryUtil computes from the path; any other case means
     * the item must be uploaded.
     */
    private fun existCachedOssModel(path: String?): Boolean {
        if (path != null) {
            val file = File(path)
            if (file.exists()) {
                val localFileExists = OssMaterialModel.isLocalFileExists(BinaryUtil.calculateBase64Md5(path))
                if (localFileExists) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Runs the whole upload flow on the calling thread, blocking on each upload future in turn,
     * and ends with save.
     */
    fun uploader(data: DispatchDraftHandleMessage) {
        Log.e("uploader", "uploader......")
        mCurUploadStatus = 1
        // With no draft id, a new remote draft is created first; loadDefaultDraftId writes its id
        // and title into data.ex, so the START event and all later steps use that id.
        if (data.ex?.draftId.isNullOrEmpty()) {
            val defaultDraftId = loadDefaultDraftId(data)
            if (defaultDraftId != null) {
                EventBus.getDefault().post(ExDraftData(DraftHandleService.HandleType.LOAD_DEFAULT_DRAFT).apply {
                    this.draftId = defaultDraftId.draftboxId
                    this.title = defaultDraftId.title
                })
            }
        }
        // If creating the default draft failed, the START event is sent with an empty id.
        sendUploadEvent(
            UploadEvent(
                DraftHandleService.UploadType.START,
                data.ex?.draftId ?: ""
            )
        )
        run {
            data.createParts.forEach { createPart ->
                createPart.mediaItemEntities.forEach { mediaItem ->
                    if (!existCachedOssModel(mediaItem.path)) {
                        // Each item is uploaded on its own; an exception is only logged, that item
                        // keeps its old mMaterialInfo, and the loop goes on to the next item.
                        try {
                            LogUtils.d(TAG, "upload start:$mediaItem")
                            pushDraftLog(
                                PushItem.MATERIAL_DRAFT_UPLOAD_START,
                                ReportDraftExtParams(
                                    draftId = data.ex?.draftId,
                                    mediaId = "",
                                    mediaUrl = "",
                                    mediaType = mediaItem.getReportDesc(),
                                    mediaSource = if (mediaItem is AlbumMediaItem) {
                                        "localMaterial"
                                    } else {
                                        "netMaterial"
                                    },
                                    mediaMd5 = BinaryUtil.calculateBase64Md5((mediaItem.path))
                                )
                            )
                            // get() blocks until the upload ends; a null uploader or null result
                            // skips the assignment and the success report.
                            uploaderInstance?.uploader(mediaItem)?.get()?.let {
                                mediaItem.mMaterialInfo = it
                                pushDraftLog(
                                    PushItem.MATERIAL_DRAFT_UPLOAD_SUCCEED,
                                    ReportDraftExtParams(
                                        draftId = data.ex?.draftId,
                                        mediaId = "${it.materialId}",
                                        mediaUrl = it.materialUrl,
                                        mediaType = it.materialType,
                                        mediaSource = if (mediaItem is AlbumMediaItem) {
                                            "localMaterial"
                                        } else {
                                            "netMaterial"
                                        },
                                        mediaMd5 = "${it.contentMd5}"
                                    )
                                )

                                LogUtils.d(TAG, "upload succeed:$it")
                            }
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "uploader error:${e.message}")
                        }
                    } else {
                        // The cached branch rebuilds OssMaterial from the stored row with only
                        // materialId and materialType, looked up by the material_md5 column. If no
                        // row matches, mMaterialInfo is left unchanged.
                        OssMaterialModel.getOssMaterialModel(
                            "material_md5",
                            BinaryUtil.calculateBase64Md5(mediaItem.path)
                        )?.let {
                            LogUtils.d(
                                TAG,
                                "素材：materialId" + it.materialId + " materialType" + it.materialType
                            )
                            mediaItem.mMaterialInfo =
                                OssMaterial(
                                    materialId = it.materialId,
                                    materialType = it.materialType
                                )
                        }
                    }
                }
                // The merged recording is handled only for voiceSource 2 with a usable recording
                // that isTranslateUploading reports as idle. It is skipped once it already carries
                // an ossMaterial, so a repeated run does not upload it twice.
                if (createPart.voiceSource == 2 && createPart.recordVoiceAvailable()) {
                    val recordMergedVoice = createPart.recordMergedVoice
                    if (recordMergedVoice != null && !recordMergedVoice.isTranslateUploading()) {
                        // 配音音频文件上传
                        if (createPart.recordMergedVoice?.ossMaterial == null) {
                            createPart.recordMergedVoice?.let {
                                if (existCachedOssModel(it.path)) {
                                    OssMaterialModel.getOssMaterialModel(
                                        "material_md5",
                                        BinaryUtil.calculateBase64Md5(it.path)
                                    )?.let { ossMaterialModel ->
                                        it.ossMaterial =
                                            OssMaterial(
                                                materialId = ossMaterialModel.materialId,
                                                materialType = ossMaterialModel.materialType
                                            )
                                    }
                                } else {
                                    // Any failure here is swallowed without a log, leaving
                                    // ossMaterial null, so the next uploader run tries again.
                                    runCatching {
                                        (uploaderInstance?.uploaderRecordVoice(it))?.get()?.apply {
                                            it.ossMaterial = this
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs after every part is processed, whether or not individual uploads succeeded.
            save(data)
        }
    }

    /**
     * Order matters: the cover is written into data.ex before build, so the converter receives a
     * message that already has it. A null build result skips the LRU cache and the remote save.
     */
    private fun save(data: DispatchDraftHandleMessage) {
        val cover = getFirstVideoCoverUrl(data.createParts)
        data.ex?.coverUrl = cover
        createParts2SDataInstance?.build(data)?.let {
            LogUtils.d(TAG, "coverUrl:$cover sdata:$it")
            // The LRU key falls back to an empty string when there is no draft id.
            LruSDataManager.put(data.ex?.draftId ?: "", it)
            // The remote and local save happen only when the draft has a title.
            data.ex?.title?.let { title ->
                save(title, cover, it, data)
            }
            LogUtils.d(TAG, "save:$it")
        }
    }

    /**
     * Chooses the first media item of the first part that has any, and may choose an image as well
     * as a video. Example: parts [A(no items), B(img1, vid2)] pick img1, which is uploaded as is.
     * Every failure returns an empty string.
     */
    private fun getFirstVideoCoverUrl(createParts: CopyOnWriteArrayList<CreatePart>): String {
        return try {
            var mediaItem: MediaItemEntity? = null
            run {
                if (createParts.size > 0) {
                    createParts
                        .forEach { part ->
                            if (part.mediaItemEntities.iterator().hasNext()) {
                                mediaItem = part.mediaItemEntities.iterator().next()
                                LogUtils.d(TAG, "选择的 conver:${mediaItem}")
                                // Leaves the run block, so the forEach stops at the first
                                // non-empty part.
                                return@run
                            }
                        }
                }
            }
            if (mediaItem == null) {
                ""
            } else {
                val mediaPath: String
                if (mediaItem?.isVideo == true) {
                    // The file name comes from SystemClock.currentThreadTimeMillis, which is the
                    // CPU time of the current thread, not wall-clock time.
                    mediaPath =
                        FileUtils.getCreateVideoMuxerOutputDir() + "/" + SystemClock.currentThreadTimeMillis() + ".png"
                    if (FileUtils.deleteOldFileAndCreateFile(mediaPath)) {
                        // Takes a thumbnail at time 1L; if no bitmap comes back the cover is an
                        // empty string.
                        VideoUitls.getVideoThumbnail(mediaItem?.path, 1L)?.let { bitmap ->
                            val file = File(mediaPath)
                            FileUtils.saveBitmap(bitmap, file)?.let {
                                LogUtils.d(TAG, "保存的封面图:$it")
                                imageToNetPath(file)
                            }
                        } ?: ""
                    } else {
                        ""
                    }
                } else {
                    // Non-video items are uploaded from their own file path, with no thumbnail
                    // step.
                    imageToNetPath(File(mediaItem?.path))
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(TAG, "getFirstVideoCoverUrl fail . ${e.cause?.message}")
            ""
        }
    }

    /**
     * Uploads a local file through the same uploader as media items and blocks for the result. It
     * returns the material URL, or an empty string if there is no uploader, no result or an
     * exception.
     */
    private fun imageToNetPath(file: File): String {
        return try {
            val mediaItem = AlbumMediaItem().apply {
                this.uri = Uri.fromFile(file)
                this.size = file.length()
                // The MIME type is always image/png, including when getFirstVideoCoverUrl passes
                // an item's original file.
                this.mimeType = "image/png"
            }
            uploaderInstance?.uploader(mediaItem)?.get()?.materialUrl?.let {
                LogUtils.d(TAG, "保存的封面图:$it")
                it
            } ?: ""
        } catch (e: Exception) {
            LogUtils.d(TAG, e.toString())
            LogUtils.d(TAG, "保存的封面图 error:$this")
            ""
        }
    }

    /**
     * Saves remotely and then locally. A null draft id makes the `!!` throw inside the try, which
     * ends in the ERROR event and status 2. A null result from checkResponseAvailable sends no
     * event and leaves the status unchanged.
     */
    fun save(title: String, coverUrl: String, sdata: String, data: DispatchDraftHandleMessage) {
        remoteCacheInstance?.let {
            try {
                // 保存到远端服务器
                checkResponseAvailable(
                    it.remoteSaveV2(draftboxId = data.ex?.draftId!!, title, coverUrl, sdata),
                    "save"
                )?.let {
                    // The server's reply overwrites draftId, versionCode and title in data.ex
                    // before localSave, so the local row matches the remote version.
                    LogUtils.d(TAG, "remoteSaveV2:$it")
                    // 保存到本地DB
                    data.ex?.draftId = it.draftboxId
                    data.ex?.versionCode = it.dataVersionCode
                    data.ex?.title = it.title
                    // The formatted update time is stored in updateTimestamp, and localSave copies
                    // it into the row's createTime.
                    data.ex?.updateTimestamp = Utils.getDateByTimestamp(
                        "MM月dd日 HH:mm",
                        it.updateTimestamp
                    )
                    localSave(data)
                    sendUploadEvent(
                        UploadEvent(
                            DraftHandleService.UploadType.STOP,
                            it.draftboxId ?: ""
                        )
                    )
                    mCurUploadStatus = 3
                }
            } catch (e: Exception) {
                sendUploadEvent(
                    UploadEvent(
                        DraftHandleService.UploadType.ERROR,
                        data.ex?.draftId ?: "",
                        e.message
                    )
                )
                mCurUploadStatus = 2
                LogUtils.e(TAG, "remoteSaveV2:${e.message}")
            }
        }
    }

    /**
     * Inserts or updates by draft id. An existing row keeps its other fields and gets only new
     * bgmData, json, versionCode and createTime. Nothing happens without a local cache.
     */
    fun localSave(data: DispatchDraftHandleMessage) {
        val draftBean = DraftBean(
            draftId = data.ex?.draftId,
            bgmData = JsonUtil.t2Json2(data.ex?.bgmInfo),
            json = toJson(data.createParts),
            versionCode = data.ex?.versionCode,
            createTime = data.ex?.updateTimestamp,
        )
        localCacheInstance?.let {
            it.queryDraftByMessageId(data.ex?.draftId).let { dbDraftBean ->
                if (dbDraftBean != null) {
                    dbDraftBean.bgmData = draftBean.bgmData
                    dbDraftBean.json = draftBean.json
                    dbDraftBean.versionCode = draftBean.versionCode
                    dbDraftBean.createTime = draftBean.createTime
                    it.updateDraft(dbDraftBean)
                } else {
                    it.insertDraftData(draftBean)
                }
            }
        }?.apply {
            // Logs whatever updateDraft or insertDraftData returned.
            LogUtils.d(TAG, "save ret :${this} data:$draftBean")
        }
    }


    // 下载预览草稿数据步骤
    // 检查草稿是否已经存在本地>>是>>直接返回本地草视频
    // 检查草稿是否已经存在本地>>否>>下载预览数据
    fun downloader(data: DispatchDraftHandleMessage) {
        // Requires a downloader; without one, nothing but a log line happens.
        LogUtils.d(TAG, "$data")
        downloaderInstance?.let {
            // The local copy is used when its versionCode is at least the requested one. The `!!`
            // throws if the draft id is null.
            if (isPreviewLocalDraftData(data.ex?.draftId!!, data.ex?.versionCode)) {
                val draftBoxItem = getDraftBoxItemByDraftId(data.ex?.draftId)
                // Cached parts are first normalized by checkCreatePartUpgrade, then posted as
                // LOCAL_SUCCEED without any network call.
                val datas = checkCreatePartUpgrade(
                    parseList(draftBoxItem?.json, CreatePart::class.java),
                    draftBoxItem?.app_version_code ?: 0
                )
                sendMessageToUI(
                    DraftPreviewData(
                        datas.toMutableList(),
                        JsonUtil.json2Bean(draftBoxItem?.bgmData, BgMusicBean::class.java),
                        DownloadType.LOCAL_SUCCEED,
                        draftId = data.ex?.draftId
                    )
                )
            } else {
                // The task runs on a new thread, while get() blocks this thread until it finishes
                // or is cancelled.
                runCatching {
                    FutureTask(
                        SDraftData2CreatePartsTask(
                            data.ex?.draftId,
                            this
                        )
                    ).apply {
                        Thread(this).start()
                        // The task is registered so cancelDownload can find it. cancel(true) makes
                        // get() throw CancellationException, which goes to onFailure and posts
                        // ERROR.
                        synchronized(sDraftData2CreatePartsTasks) {
                            sDraftData2CreatePartsTasks[data.ex?.draftId] = this
                        }
                    }.get()
                }.onSuccess {
                    // 发送数据给用户UI
                    it.type = DownloadType.DOWNLOAD_SUCCEED
                    // After posting, the downloaded parts are re-uploaded through an UPLOAD
                    // message on this same thread. The task stays in the map until that upload and
                    // save finish.
                    sendMessageToUI(it)
                    // 发送上传事件
                    DispatchDraftHandleMessage(
                        type = DraftHandleService.HandleType.UPLOAD,
                        ex = ExDraftData(
                            bgmInfo = it.bgmInfo,
                            draftId = data.ex?.draftId,
                            title = data.ex?.title,
                        )
                    ).let { message ->
                        it.createParts?.let { createParts ->
                            message.createParts.addAll(createParts)
                        }
                        uploader(message)
                    }
                    synchronized(sDraftData2CreatePartsTasks) {
                        sDraftData2CreatePartsTasks.remove(data.ex?.draftId)
                    }
                }.onFailure {
                    // On failure the UI receives ERROR with no parts or music, and the task is
                    // removed.
                    it.printStackTrace()
                    sendMessageToUI(
                        DraftPreviewData(null, null, DownloadType.ERROR, draftId = data.ex?.draftId)
                    )
                    synchronized(sDraftData2CreatePartsTasks) {
                        sDraftData2CreatePartsTasks.remove(data.ex?.draftId)
                    }
                    Log.e(
                        TAG,
                        "SDraftData2CreatePartsTask fail ${it.javaClass.simpleName} ${it.cause?.javaClass?.simpleName}. ${it.cause?.message ?: it.message}"
                    )
                }
            }
        } ?: LogUtils.d(TAG, "null ~DispatchDraftHandleMessage")
    }

    /**
     * Reads the task under the lock and cancels it outside the lock; an unknown draft id does
     * nothing.
     */
    fun cancelDownload(data: DispatchDraftHandleMessage) {
        synchronized(sDraftData2CreatePartsTasks) {
            sDraftData2CreatePartsTasks[data.ex?.draftId]
        }?.cancel(true)
    }

    private fun sendMessageToUI(draftPreviewData: DraftPreviewData) {
        EventBus.getDefault().post(draftPreviewData)
    }

    /**
     * Example: local 5 and cloud 4 give true, local 3 and cloud 4 give false. A missing row
     * returns false, and so does a null version on either side, through the caught `!!` exception.
     */
    private fun isPreviewLocalDraftData(draftId: String, versionCode: Int? = 0): Boolean {
        getDraftBoxItemByDraftId(draftId)?.let { data ->
            runCatching {
                LogUtils.d(
                    TAG,
                    "curVersionCode:${data.versionCode} cloudVersionCode $versionCode"
                )
                data.versionCode!! >= versionCode!!
            }.onSuccess {
                return it
            }.onFailure {
                it.message?.let { it1 -> LogUtils.e(TAG, it1) }
                return false
            }
        }
        return false
    }

    /**
     * Returns null when no local cache is set, or when the cache has no row for the id.
     */
    private fun getDraftBoxItemByDraftId(id: String?): DraftBean? {
        localCacheInstance?.let {
            val draftBean = it.queryDraftByMessageId(id)
            LogUtils.d(TAG, "data:$draftBean")
            return draftBean
        }
        return null
    }

    /**
     * Creates a fresh remote draft by saving default sdata with an empty id, title and cover. It
     * copies the returned id and title into data.ex and returns the item. It returns null if there
     * is no remote cache, the response is unusable or the call throws.
     */
    fun loadDefaultDraftId(data: DispatchDraftHandleMessage): ListUserDraftBoxItem? {
        remoteCacheInstance?.let {
            return try {
                val rs = checkResponseAvailable(
                    it.remoteSaveV2(
                        sdata = SDraftData().getDefaultSDataJson(),
                        draftboxId = "",
                        title = "",
                        coverUrl = ""
                    ),
                    "save"
                )
                rs?.let {
                    LogUtils.d(TAG, "loaderDefaultDraftId${it}")
                    data.ex?.draftId = it.draftboxId
                    data.ex?.title = it.title
                    return it
                } ?: null
            } catch (e: Exception) {
                LogUtils.e(TAG, "remoteSaveV2:${e.message}")
                null
            }
        } ?: return null
    }

    /**
     * Never returns null in practice, since the field is a non-null Int.
     */
    fun getCurUploadStatus(): Int? = mCurUploadStatus

    /**
     * 升级草稿无法直接展示数据
     */
    private fun checkCreatePartUpgrade(
        cachedCreateParts: List<CreatePart>,
        cachedVersionCode: Int
    ): List<CreatePart> {
        // Changes the cached parts in place and returns the same list.
        cachedCreateParts.forEach {
            // hasUseVoice forces voiceSource to 1, so that part takes the else branch below and
            // not the recording branch.
            if (it.hasUseVoice) {
                it.voiceSource = 1
            }
            when {
                it.voiceSource == 2 -> {
                    if (it.recordVoiceAvailable()) {
                        // With recordVoiceStatus 4, the merged recording is appended as one more
                        // RecordPartVoice with its path and duration.
                        if (it.recordVoiceStatus == 4) {
                            it.recordVoiceParts.add(
                                RecordPartVoice(
                                    it.recordMergedVoice!!.path,
                                    it.recordMergedVoice!!.duration
                                )
                            )
                        } else {
                            // Any other status is set to 3. If there are no translate texts, one
                            // placeholder text is added that spans 0 to the merged recording's
                            // duration.
                            it.recordVoiceStatus = 3
                            if (it.recordVoiceTranslateTexts.isEmpty()) {
                                it.recordVoiceTranslateTexts =
                                    mutableListOf(
                                        RecordVoiceTranslateText(
                                            "",
                                            0L,
                                            it.recordMergedVoice!!.duration,
                                            "录音未识别到文字，点击输入"
                                        )
                                    )
                            }
                        }
                    } else {
                        // A recording that is not usable clears the original text and all record
                        // data of the part.
                        it.originalText = ""
                        it.clearAllRecordData()
                    }
                }
                else -> {
                    // For other voice sources, a completed sentence voice copies originalText into
                    // lastSentenceText.
                    if (it.sentenceVoiceCompleted) {
                        it.lastSentenceText = it.originalText
                    }
                }
            }
        }
        return cachedCreateParts
    }

    /**
     * The builder's fields live in the companion object, so they are shared by every build call
     * and keep their values between builds. Each build copies their current values into a new
     * manager.
     */
    companion object Builder {
        private var mUploader: IDraftUploader? = null
        private var mDownloader: IDraftDownloader? = null
        private var mLocalCache: IDraftLocalCache? = null
        private var mDraftRemoteCache: IDraftRemoteCache? = null
        private var mCreateParts2SData: ICreateParts2SData? = null

        fun withUploader(uploader: IDraftUploader) = apply {
            mUploader = uploader
        }

        fun withDownLoader(downloader: IDraftDownloader) = apply {
            mDownloader = downloader
        }

        fun withLocalCache(localCache: IDraftLocalCache) = apply {
            mLocalCache = localCache
        }

        fun withRemoteCache(remoteCache: IDraftRemoteCache) = apply {
            mDraftRemoteCache = remoteCache
        }

        /**
         * Accepts only the concrete DefaultCreateParts2SDataImp, though it is stored as
         * ICreateParts2SData.
         */
        fun withCreateParts2SData(createParts2SData: DefaultCreateParts2SDataImp) = apply {
            mCreateParts2SData = createParts2SData
        }

        /**
         * Any collaborator that was never set stays null, and the manager's methods that need it
         * then skip their work.
         */
        fun build() = DraftIOComponentManager().apply {
            downloaderInstance = mDownloader
            localCacheInstance = mLocalCache
            uploaderInstance = mUploader
            remoteCacheInstance = mDraftRemoteCache
            createParts2SDataInstance = mCreateParts2SData
        }
    }
}
