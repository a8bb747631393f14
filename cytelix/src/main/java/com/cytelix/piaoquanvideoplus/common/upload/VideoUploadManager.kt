/*
 * Keeps an in-memory registry of video uploads, keyed by a generated upload id, and drives each
 * one from local file to published video. createVideoUploadInfo splits the file into numbered
 * parts and registers the record. startUploadVideo fetches temporary storage credentials,
 * initiates an OSS multipart upload on a background thread and hands the pending parts to
 * partUploadHandler through doUpload. submitSendVideo starts the cover upload when the video is
 * already uploaded, and doSendVideo posts the publish request, fetches the created video's detail
 * and reports analytics. State changes are broadcast over EventBus, so screens follow a task only
 * by its uploadId; each VideoUploadInfo is mutable and is touched from callers, Rx callbacks and
 * the threads started here.
 */
package com.cytelix.piaoquanvideoplus.common.upload

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.alibaba.sdk.android.oss.model.ResumableUploadResult
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.adapter.UploadItem
import com.cytelix.piaoquanvideoplus.api.CommonService
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.OssStsToken
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.PushSucceedData
import com.cytelix.piaoquanvideoplus.common.VideoEditSuccessEvent
import com.cytelix.piaoquanvideoplus.common.VideoSendSuccessEvent
import com.cytelix.piaoquanvideoplus.common.VideoSubmitSendEvent
import com.cytelix.piaoquanvideoplus.common.VideoSubmitStatusEvent
import com.cytelix.piaoquanvideoplus.common.VideoUploadCancelEvent
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.common.rxManager
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.EmptyResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.videocreate.bean.ReProduceParams
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.view.popwindow.CenterTipsWindow
import com.shuyu.gsyvideoplayer.utils.NetInfoModule
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import java.io.File
import java.lang.reflect.Modifier
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.internal.Util
import org.greenrobot.eventbus.EventBus

/**
 * As a singleton, the map and the lazily built helpers below live for the whole process and are
 * shared by every screen that starts or watches an upload.
 */
object VideoUploadManager {

    const val TAG = "VideoUploadManager"

    /**
     * Upper bound on the number of parts per file; when a file would need more,
     * createVideoUploadInfo grows the part size instead of the count.
     */
    private const val MAX_PART_NUM = 10 * 1000

    /**
     * Created once by prepareNetWorkStateListener on the first createVideoUploadInfo call; its
     * listener keeps mNetState current.
     */
    private var mNetInfoModule: NetInfoModule? = null

    /**
     * isAllowNewUpload allows a new task only while fewer than this many records have left the
     * editing state.
     */
    const val MAX_UPLOAD_COUNT = 5

    private var mNetState = "NORMAL"

    /**
     * Insertion-ordered, so getAllUploads and getAllUploadingForInsert return tasks in the order
     * they were created. In this object, entries are added only by createVideoUploadInfo and
     * removed only by removeUpload.
     */
    private val uploadInfoMap = linkedMapOf<String, VideoUploadInfo>()

    /**
     * Values for VideoUploadInfo.videoUploadStatus, which is the state of the video file transfer
     * itself.
     */
    const val UPLOAD_STATUS_NONE = 0
    const val UPLOAD_STATUS_INIT = 1
    const val UPLOAD_STATUS_UPLOADING = 2
    const val UPLOAD_STATUS_SUCCESS = 3
    const val UPLOAD_STATUS_FAIL = 4

    /**
     * Values for VideoUploadInfo.sendStatus, which is the publishing flow that runs alongside or
     * after the file transfer; getAllUploadingForInsert treats anything above SEND_STATUS_EDITING
     * as submitted.
     */
    const val SEND_STATUS_EDITING = 0
    const val SEND_STATUS_SUBMIT = 1
    const val SEND_STATUS_PREPARE_COVER = 2
    const val SEND_STATUS_UPLOADING_COVER = 3
    const val SEND_STATUS_COVER_SUCCESS = 4
    const val SEND_STATUS_COVER_FAIL = 5
    const val SEND_STATUS_POST = 6
    const val SEND_STATUS_POST_SUCCESS = 7
    const val SEND_STATUS_POST_FAIL = 8

    const val SEND_ERROR_CODE = 1015

    /**
     * When doUpdateVideo receives this result code, it shows a toast about disallowed words.
     */
    const val UPDATE_ERROR_CODE = 1015

    /**
     * Values for UploadPart.uploadStatus; doUpload treats every part not at
     * PART_STATUS_UPLOAD_SUCCESS as still to send.
     */
    const val PART_STATUS_WAIT = 0
    const val PART_STATUS_UPLOADING = 1
    const val PART_STATUS_UPLOAD_SUCCESS = 2
    const val PART_STATUS_UPLOAD_FAIL = 3

    /**
     * Caps both the number of parts doUpload dispatches in one call and the thread count of each
     * record's upload executor.
     */
    const val MULTI_PART_UPLOAD_MAX_THREAD = 5

    /**
     * Collects the Rx subscriptions of every request started in this object.
     */
    val uploadRxManager by lazy {
        RxManager()
    }

    /**
     * Built on first use, so its construction runs only when an upload or a progress computation
     * first needs it.
     */
    val partUploadHandler by lazy {
        createPartUploadHandler()
    }

    /**
     * Counts only records whose sendStatus is above zero, so a record still being edited does not
     * take a slot. With four submitted tasks this returns true; with five it returns false.
     */
    fun isAllowNewUpload(): Boolean {
        return getAllUploadingForInsert().size < MAX_UPLOAD_COUNT
    }

    /**
     * Idempotent: the null check means the module is created and resumed once per process.
     * mNetState is seeded from the current connection type before any change callback arrives.
     */
    private fun prepareNetWorkStateListener() {
        if (mNetInfoModule == null) {
            mNetInfoModule = NetInfoModule(App.get(), NetInfoModule.NetChangeListener { state ->
                mNetState = state
            })
            mNetState = mNetInfoModule!!.currentConnectionType
            mNetInfoModule!!.onHostResume()
        }
    }

    /**
     * Registers a new record and precomputes its part layout. The file is read only for its
     * length, and uploadId is the nanosecond clock as text. Nothing is sent until startUploadVideo
     * is called.
     */
    fun createVideoUploadInfo(videoPath: String, duration: Long, isFromCreate: Boolean): VideoUploadInfo {
        prepareNetWorkStateListener()
        val uploadInfo = VideoUploadInfo()
        uploadInfo.videoPath = videoPath
        uploadInfo.fromCreate = isFromCreate
        uploadInfo.videoDuration = duration
        uploadInfo.startUploadTimestamp = System.currentTimeMillis()
        uploadInfo.uploadId = System.nanoTime().toString()
        val file = File(videoPath)
        // 1MB parts; very large files are split into at most MAX_PART_NUM parts
        var partSize = 1024 * 1024
        // Ceiling division. A 2,621,440-byte file gives 2 whole parts and a 524,288-byte
        // remainder, so partCount becomes 3, and the last part is 2,621,440 - 2 * 1,048,576 =
        // 524,288 bytes. An empty file gives zero parts and an empty uploadParts list.
        var partCount = ((file.length() / partSize.toLong())).toInt()
        if (file.length() % partSize != 0L) {
            partCount++
        }
        // A single part holds the whole file, which is at most 1MB in this case, so the Int
        // conversion cannot overflow. Over the cap, a 20,000 MiB file is cut into 10,000 parts of
        // 2 MiB each.
        if (partCount == 1) partSize = file.length().toInt()
        else if (partCount > MAX_PART_NUM) {
            partSize = (file.length() / MAX_PART_NUM).toInt()
            partCount = MAX_PART_NUM
        }
        uploadInfo.partSize = partSize
        uploadInfo.partCount = partCount
        uploadInfo.videoFileLength = file.length()
        val uploadParts = mutableListOf<UploadPart>()
        // Part numbers start at 1, as OSS multipart numbering does. The remaining-bytes size
        // applies only when there is more than one part.
        for (i in 1..partCount) {
            val part = UploadPart(partNumber = i)
            // the last part takes whatever is left of the file
            part.partSize = if (i == partCount && partCount > 1)
                (file.length() - (partCount - 1).toLong() * uploadInfo.partSize).toInt()
            else uploadInfo.partSize
            Log.e(TAG, part.toString())
            uploadParts.add(part)
        }
        uploadInfo.uploadParts = uploadParts
        Log.e(TAG, "totalPartCount = $partCount , partSize = $partSize , fileLength = ${file.length()}")
        // Registration happens last, so a record is visible to lookups only after its parts are
        // filled in.
        uploadInfoMap[uploadInfo.uploadId] = uploadInfo
        return uploadInfo
    }

    fun getVideoUploadInfo(uploadId: String): VideoUploadInfo? {
        return uploadInfoMap[uploadId]
    }

    /**
     * True while any record is registered, whatever its upload or send status.
     */
    fun hasUploadingTask(): Boolean {
        return !(uploadInfoMap.values.isEmpty())
    }

    /**
     * Wraps only submitted records (sendStatus above editing) as list items that carry just the
     * uploadId.
     */
    fun getAllUploadingForInsert(): List<UploadItem> {
        return uploadInfoMap.values.filter {
            it.sendStatus > 0
        }.map {
            UploadItem(it.uploadId)
        }
    }

    /**
     * Returns a copy, so callers may iterate it while records are added or removed.
     */
    fun getAllUploads(): List<VideoUploadInfo> {
        val uploadItems = mutableListOf<VideoUploadInfo>()
        for ((_, value) in uploadInfoMap) {
            uploadItems.add(value)
        }
        return uploadItems
    }

    /**
     * Forgets the record and deletes its per-task directory. In-flight OSS tasks are left alone
     * here; stopping them is what cancelUpload adds.
     */
    fun removeUpload(uploadId: String) {
        uploadInfoMap.remove(uploadId)
        FileUtils.deleteDirectory(File(FileUtils.getUploadTaskDir(uploadId)))
    }

    /**
     * An unknown id does nothing and posts no event. For a known id, it stops both OSS tasks,
     * shuts the part executor down with interruption, drops the record and its files, and then
     * tells listeners through VideoUploadCancelEvent.
     */
    fun cancelUpload(uploadId: String) {
        val uploadInfo = getVideoUploadInfo(uploadId)
        uploadInfo?.apply {
            videoUploadOSSAsyncTask?.apply {
                cancel()
            }
            coverUploadOSSAsyncTask?.apply {
                cancel()
            }
            // uploadExecutorService creates a pool when none exists yet, so this call always has
            // one to shut down.
            uploadExecutorService().shutdownNow()
            removeUpload(uploadId)
            EventBus.getDefault().post(VideoUploadCancelEvent(uploadId))
        }
    }

    /**
     * Cancels the OSS tasks of each record and removes the record, then deletes the directory
     * returned by FileUtils.getUploadDir.
     */
    fun clearAllUpload() {
        // iterate over a copy, removeUpload modifies the map
        for (uploadInfo in uploadInfoMap.values.toList()) {
            uploadInfo.videoUploadOSSAsyncTask?.apply {
                cancel()
            }
            uploadInfo.coverUploadOSSAsyncTask?.apply {
                cancel()
            }
            removeUpload(uploadInfo.uploadId)
        }
        FileUtils.deleteDirectory(File(FileUtils.getUploadDir()))
    }

    /**
     * Posts nothing when there is no top activity.
     */
    fun showUploadSuccessNotification(title: String, contentText: String) {
        val application = App.get()
        val currentActivity = application.topActivity
        if (currentActivity != null) {
            Log.e(TAG, "showNotification in ${currentActivity.javaClass.simpleName}")
            val pendingIntent = Utils.createPendingIntent(
                currentActivity,
                UploadNotificationActivity::class.java
            )
            // Uptime in whole seconds becomes the notification id, so two calls within the same
            // second pass the same id.
            val notifyId = (SystemClock.uptimeMillis() / 1000).toInt()
            Utils.showNotification(App.get(), title, contentText, pendingIntent, notifyId)
        }
    }

    fun isFileExist(path: String) = File(path).exists()

    /**
     * Cases are checked in order. When offline or when the file is missing, the upload is marked
     * failed and a dialog is shown. With no ossUploadId yet, a fresh multipart upload starts. A
     * failed upload that already has an ossUploadId resumes its pending parts. Any other state
     * returns without doing anything.
     */
    fun startUploadVideo(context: Context, videoUploadInfo: VideoUploadInfo, auto: Boolean = true) {
        Log.e(TAG, "startUploadVideo")
        if (!NetworkUtils.isConnected(App.get())) {
            videoUploadInfo.videoUploadStatus = UPLOAD_STATUS_FAIL
            XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .asCustom(
                    CenterTipsWindow(
                        context,
                        "重新连接网络",
                        "上传中断",
                        "似乎已断开与互联网的连接",
                        View.OnClickListener {
                            // The dialog action opens the system wireless settings; no retry is
                            // started from here.
                            context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                        }
                    )
                )
                .show()
            return
        }
        if (!isFileExist(videoUploadInfo.videoPath)) {
            videoUploadInfo.videoUploadStatus = UPLOAD_STATUS_FAIL
            XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(true)
                .asCustom(
                    CenterTipsWindow(
                        context,
                        "重新上传",
                        "上传失败",
                        "视频文件已丢失",
                        View.OnClickListener {
                            // For a missing file, the dialog action cancels the task, which
                            // removes its record and files.
                            cancelUpload(videoUploadInfo.uploadId)
                        }
                    )
                )
                .show()
            return
        }
        // An empty ossUploadId means no multipart upload has been initiated on the server for this
        // record yet.
        if (TextUtils.isEmpty(videoUploadInfo.ossUploadId)) {
            videoUploadInfo.videoUploadStatus = UPLOAD_STATUS_UPLOADING
            // Progress is the share of completed parts as a percentage: 3 done out of 10 gives 30.
            // coerceAtLeast(1) keeps an empty file, which has zero parts, from dividing by zero.
            val uploadEvent = VideoUploadEvent(
                uploadId = videoUploadInfo.uploadId,
                uploadStatus = UPLOAD_STATUS_UPLOADING,
                uploadDotUpdate = false,
                progress = (partUploadHandler.getCompletedPartCount(videoUploadInfo.uploadParts) * 100) / videoUploadInfo.partCount.coerceAtLeast(1)
            )
            EventBus.getDefault().post(uploadEvent)
            uploadRxManager.add(
                RequestService.getInstance().getStsToken(
                    1, 2
                ).subscribe(object : BaseResponseSubscriber<OssStsToken>() {
                    override fun responseOnNext(ossToken: OssStsToken) {
                        // initMultipartUpload is a blocking network call, so it runs on a new
                        // thread rather than on the subscriber's callback thread. The OSS upload
                        // id, bucket, key and client are stored on the record, so a later resume
                        // through the FAIL branch finds them there.
                        thread {
                            try {
                                videoUploadInfo.videoUploadObjectKey = ossToken.fileName
                                val client = ossToken.getStsClient()
                                val inir = InitiateMultipartUploadRequest(
                                    ossToken.bucket,
                                    ossToken.fileName
                                )
                                val result = client.initMultipartUpload(inir)
                                val uploadId = result.uploadId
                                videoUploadInfo.ossUploadId = uploadId
                                videoUploadInfo.bucketName = ossToken.bucket
                                videoUploadInfo.objectKey = ossToken.fileName
                                videoUploadInfo.ossClient = client
                                doUpload(videoUploadInfo, auto)

                            } catch (e: Exception) {
                                // Any failure in using the token or in initiation is passed to
                                // partUploadHandler. If initiation itself failed, ossUploadId
                                // stays empty, so the next start goes through this branch again.
                                partUploadHandler.handleOssClientException(e, videoUploadInfo)
                            }
                        }
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        // The failure is posted, so the upload bar offers a retry.
                        videoUploadInfo.videoUploadStatus = UPLOAD_STATUS_FAIL
                        EventBus.getDefault().post(VideoUploadEvent(videoUploadInfo.uploadId, UPLOAD_STATUS_FAIL))
                    }
                })
            )
            return
        }
        // Resuming reuses the stored OSS upload and client, and doUpload skips parts already
        // marked successful.
        if (videoUploadInfo.videoUploadStatus == UPLOAD_STATUS_FAIL) {
            videoUploadInfo.videoUploadStatus = UPLOAD_STATUS_UPLOADING
            val uploadEvent = VideoUploadEvent(
                uploadId = videoUploadInfo.uploadId,
                uploadStatus = UPLOAD_STATUS_UPLOADING,
                uploadDotUpdate = false,
                progress = (partUploadHandler.getCompletedPartCount(videoUploadInfo.uploadParts) * 100) / videoUploadInfo.partCount.coerceAtLeast(1)
            )
            EventBus.getDefault().post(uploadEvent)
            doUpload(videoUploadInfo, auto)
        }
    }

    /**
     * Uses the same guards as startUploadVideo but reports through sendStatus and
     * VideoSubmitStatusEvent, with a toast instead of a dialog. The token request differs from the
     * video one in its second argument, and the actual transfer runs in uploadCoverTask on a new
     * thread.
     */
    fun startUploadCoverImage(videoUploadInfo: VideoUploadInfo) {
        if (!NetworkUtils.isConnected(App.get())) {
            videoUploadInfo.sendStatus = SEND_STATUS_COVER_FAIL
            EventBus.getDefault().post(VideoSubmitStatusEvent(videoUploadInfo.uploadId))
            ToastUtil.showToast("网络不可用")
            return
        }
        if (!isFileExist(videoUploadInfo.videoCoverPath)) {
            videoUploadInfo.sendStatus = SEND_STATUS_COVER_FAIL
            EventBus.getDefault().post(VideoSubmitStatusEvent(videoUploadInfo.uploadId))
            ToastUtil.showToast("文件已经丢失，无法上传")
            return
        }
        videoUploadInfo.sendStatus = SEND_STATUS_PREPARE_COVER
        EventBus.getDefault().post(VideoSubmitStatusEvent(videoUploadInfo.uploadId))
        uploadRxManager.add(
            RequestService.getInstance().getStsToken(
                1, 1
            ).subscribe(object : BaseResponseSubscriber<OssStsToken>() {
                override fun responseOnNext(ossToken: OssStsToken) {
                    thread {
                        uploadCoverTask(videoUploadInfo, ossToken)
                    }
                }

                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    videoUploadInfo.sendStatus = SEND_STATUS_COVER_FAIL
                    EventBus.getDefault().post(VideoSubmitStatusEvent(videoUploadInfo.uploadId))
                }
            })
        )
    }

    /**
     * lastUploadTimeMills is reset on every attempt. When every part is still pending, the
     * analytics event is a start; otherwise it is a restart tagged auto or manual from the
     * caller's flag. Only the first MULTI_PART_UPLOAD_MAX_THREAD pending parts are dispatched from
     * here: with 12 pending, the parts at indexes 0 to 4 get start messages.
     */
    fun doUpload(videoUploadInfo: VideoUploadInfo, auto: Boolean = true) {
        videoUploadInfo.lastUploadTimeMills = System.currentTimeMillis()
        val waitUploadParts = videoUploadInfo.uploadParts.filter {
            it.uploadStatus != PART_STATUS_UPLOAD_SUCCESS
        }
        if (waitUploadParts.isNotEmpty()) {
            if (videoUploadInfo.partCount == waitUploadParts.size) bizTypeAndObjectTypeReport(BizTypeAndObjectType("speedApp-uploadStart", "videoUploadProcess"))
            else bizTypeAndObjectTypeReport(
                BizTypeAndObjectType("speedApp-uploadRestart", "videoUploadProcess"), RetryExtParams(if (auto) "auto" else "manual")
            )
            for (i in 0 until waitUploadParts.size.coerceAtMost(MULTI_PART_UPLOAD_MAX_THREAD)) {
                partUploadHandler.sendPartUploadMsg(
                    PartUploadHandler.PartUploadStart(
                        videoUploadInfo.uploadId,
                        waitUploadParts[i].partNumber
                    )
                )
            }
        } else {
            // When no part is pending, only the final completion step is retried, and a toast is
            // shown.
            partUploadHandler.completeMultipartUpload(videoUploadInfo)
            ToastUtil.showToast("分片已经上传完成了，但是还是失败了")
        }
    }

    /**
     * Always moves the record to SEND_STATUS_SUBMIT. The submit event is skipped for a re-edit.
     * The cover upload starts here only if the video transfer has already succeeded; otherwise
     * this call only records the submission.
     */
    fun submitSendVideo(videoUploadInfo: VideoUploadInfo, reEdit: Boolean = false) {
        videoUploadInfo.sendStatus = SEND_STATUS_SUBMIT
        if (!reEdit) EventBus.getDefault().post(VideoSubmitSendEvent(videoUploadInfo.uploadId))
        if (videoUploadInfo.videoUploadStatus == UPLOAD_STATUS_SUCCESS) startUploadCoverImage(videoUploadInfo)
    }

    /**
     * Marks the record as posting, sends the publish request, and then fetches the created video's
     * detail; only after the detail arrives is the send counted as successful. If the publish
     * request fails, the status becomes SEND_STATUS_POST_FAIL and the server's code and message
     * are kept on the record.
     */
    fun doSendVideo(videoUploadInfo: VideoUploadInfo) {
        videoUploadInfo.sendStatus = SEND_STATUS_POST
        EventBus.getDefault().post(VideoSubmitStatusEvent(videoUploadInfo.uploadId))
        // The suffix is the text after the last dot, so "a/b.mp4" gives "mp4". For a path without
        // a dot, lastIndexOf returns -1, so the whole path is used.
        val videoSuffix = videoUploadInfo.videoPath.substring(
            videoUploadInfo.videoPath.lastIndexOf(".") + 1, videoUploadInfo.videoPath.length
        )
        // Duration is sent in whole seconds by truncation, so 65,400 ms becomes 65. Width and
        // height are each passed twice.
        uploadRxManager.add(RequestService.getInstance().sendVideo(
            ((videoUploadInfo.videoDuration) / 1000).toInt(), videoUploadInfo.videoWidth,
            videoUploadInfo.videoHeight, videoUploadInfo.videoWidth, videoUploadInfo.videoHeight,
            videoSuffix, videoUploadInfo.videoUploadObjectKey, videoUploadInfo.videoTitle,
            videoUploadInfo.videoInfo, 0, videoUploadInfo.coverUploadObjectKey, 1
        ).subscribe(object : BaseResponseSubscriber<VideoBean>() {
            override fun responseOnNext(t: VideoBean) {
                uploadRxManager.add(RequestService.getInstance().getVideoDetail(t.id)
                    .subscribe(object : BaseResponseSubscriber<VideoBean>() {
                        override fun responseOnNext(sendVideo: VideoBean) {
                            videoUploadInfo.sendStatus = SEND_STATUS_POST_SUCCESS
                            EventBus.getDefault().post(VideoSubmitStatusEvent(videoUploadInfo.uploadId))
                            EventBus.getDefault().post(PushSucceedData(sendVideo))
                            // The record is removed one second after the success status is posted,
                            // so listeners can still look it up while they handle that status.
                            // Handler() uses the looper of the thread running this callback.
                            Handler().postDelayed({
                                removeUpload(videoUploadInfo.uploadId)
                                EventBus.getDefault().post(
                                    VideoSendSuccessEvent(
                                        videoUploadInfo.uploadId, sendVideo
                                    )
                                )
                            }, 1000)
                            if (videoUploadInfo.fromCreate) {
                                reportSendVideo(sendVideo.id.toLong(), videoUploadInfo.projectId)
                            }
                            val map = mutableMapOf<String, Any?>()
                            if (videoUploadInfo.reProduceParams != null) {
                                // Copies every non-static field declared on ReProduceParams into
                                // the report map, keyed by field name. Inherited fields are not
                                // included, because declaredFields lists only the class's own
                                // fields.
                                ReProduceParams::class.java.declaredFields.forEach {
                                    if (!Modifier.isStatic(it.modifiers)) {
                                        it.isAccessible = true
                                        map[it.name] = it.get(videoUploadInfo.reProduceParams)
                                    }
                                }
                            }
                            // Added after the reflection copy, so it overrides any copied field
                            // that is named "source".
                            map.put("source", if (videoUploadInfo.fromCreate) "videoCompose" else "videoUpload")
                            bizTypeAndObjectTypeReport(
                                BizTypeAndObjectType("speedApp-videoPublishSuccess", "videoUploadProcess"), map
                            )

                            // Sent only when publish parameters were attached to the record.
                            // List-valued counts are converted to arrays before they are put in
                            // the map.
                            videoUploadInfo.videoPublishParams?.apply {
                                rxManager.add(
                                    CommonService.getInstance().commonReport(
                                        110L,
                                        100,
                                        mapOf(
                                            "entrance" to entrance.type,
                                            "videoId" to sendVideo.id,
                                            "draftId" to draftId,
                                            "projectId" to projectId,
                                            "fatherProjectId" to (videoUploadInfo.reProduceParams?.parentProjectId ?: ""),
                                            "rootProjectId" to (videoUploadInfo.reProduceParams?.rootProjectId ?: ""),
                                            "title" to sendVideo.title,
                                            "description" to sendVideo.descr,
                                            "coverUrl" to (sendVideo.coverImg?.coverImgPath ?: ""),
                                            "isPureUploadVideo" to isPureUploadVideo,
                                            "editTimeCost" to editCostTime,
                                            "composeTimeCost" to composeCostTime,
                                            "uploadTimeCost" to uploadCostTime,
                                            "isReproduction" to (videoUploadInfo.reProduceParams != null),
                                            "sectionNum" to sectionNum,
                                            "secTextLength" to secTextLength.toTypedArray(),
                                            "secLocalImageNum" to secLocalImageNum.toTypedArray(),
                                            "secLocalGifNum" to secLocalGifNum.toTypedArray(),
                                            "secLocalVideoNum" to secLocalVideoNum.toTypedArray(),
                                            "secCloudImageNum" to secCloudImageNum.toTypedArray(),
                                            "secCloudGifNum" to secCloudGifNum.toTypedArray(),
                                            "secCloudVideoNum" to secCloudVideoNum.toTypedArray(),
                                            "secTextToSpeechMaterial" to secTextToSpeechMaterial.toTypedArray(),
                                            "secTextToSpeechTime" to secTextToSpeechTime.toTypedArray(),
                                            "secSpeechToTextTime" to secSpeechToTextTime.toTypedArray(),
                                            "abInfoData" to "",
                                            "fatherDraftId" to "",
                                            "isCopyVideo" to "",
                                            "musicName" to musicName,
                                            "musicUrl" to musicUrl,
                                            "musicType" to musicType,
                                            "isMusicClip" to isMusicClip,
                                        ).apply {
                                            Log.e("createPublishParams", Gson().toJson(this))
                                        }
                                    ).subscribe(EmptyResponseSubscriber())
                                )

                            }
                        }
                    }))
            }

            override fun responseOnErrorCode(result: Int, message: String?) {
                super.responseOnErrorCode(result, message)
                videoUploadInfo.sendStatus = SEND_STATUS_POST_FAIL
                // A null message is stored as an empty string.
                videoUploadInfo.sendFailCode = result
                videoUploadInfo.sendFailMessage = (message ?: "")
                EventBus.getDefault().post(VideoSubmitStatusEvent(videoUploadInfo.uploadId))
            }
        }))
    }

    /**
     * The outcome is only logged; nothing on any record changes.
     */
    fun reportSendVideo(videoId: Long, projectId: String) {
        uploadRxManager.add(
            RequestService.getInstance().reportSendVideo(projectId, videoId)
                .subscribe(object : BaseResponseSubscriber<String>() {
                    override fun responseOnNext(t: String) {
                        LogUtils.d(TAG, t.toString())
                    }

                    override fun responseOnErrorCode(result: Int, message: String?) {
                        super.responseOnErrorCode(result, message)
                        LogUtils.d(TAG, "result:${result} _ message:${message}")
                    }
                })
        )
    }

    /**
     * Edits an already published video. The success callback is empty; VideoEditSuccessEvent is
     * posted from requestComplete instead.
     */
    fun doUpdateVideo(
        videoId: Int,
        width: Int,
        height: Int,
        title: String,
        coverPath: String,
        desc: String,
        viewStatus: Int,
        videobean: VideoBean
    ) {
        uploadRxManager.add(
            RequestService.getInstance().updateVideo(
                videoId, coverPath, width, height, title, desc, viewStatus
            ).subscribe(object : BaseResponseSubscriber<VideoBean>() {
                override fun responseOnNext(t: VideoBean?) {
                }

                override fun requestComplete() {
                    super.requestComplete()
                    EventBus.getDefault().post(VideoEditSuccessEvent(videoId, title, desc, coverPath, videobean))
                }

                override fun responseOnErrorCode(result: Int, message: String?) {
                    super.responseOnErrorCode(result, message)
                    // Only UPDATE_ERROR_CODE gets a specific toast; other codes get just the base
                    // class handling.
                    if (result == UPDATE_ERROR_CODE) {
                        ToastUtil.showToast("输入内容包含违禁词汇，编辑失败")
                    }
                }
            })
        )
    }

    /**
     * Used by VideoUploadInfo.toString. Values outside the SEND_STATUS_* range map to a fallback
     * text.
     */
    internal fun getSendStatusDesc(status: Int): String {
        return when (status) {
            SEND_STATUS_EDITING -> "选封面和编辑信息"
            SEND_STATUS_SUBMIT -> "提交发布了"
            SEND_STATUS_PREPARE_COVER -> "封面准备上传中"
            SEND_STATUS_UPLOADING_COVER -> "上传封面中"
            SEND_STATUS_COVER_SUCCESS -> "封面上传成功"
            SEND_STATUS_COVER_FAIL -> "封面上传失败"
            SEND_STATUS_POST -> "发布中"
            SEND_STATUS_POST_SUCCESS -> "发布完成"
            SEND_STATUS_POST_FAIL -> "发布失败"
            else -> "未知状态"
        }
    }

    /**
     * Used by VideoUploadInfo.toString. Values outside the UPLOAD_STATUS_* range map to a fallback
     * text.
     */
    internal fun getUploadStatusDesc(status: Int): String {
        return when (status) {
            UPLOAD_STATUS_NONE -> "未开始"
            UPLOAD_STATUS_INIT -> "初始化中"
            UPLOAD_STATUS_UPLOADING -> "上传中"
            UPLOAD_STATUS_SUCCESS -> "上传成功"
            UPLOAD_STATUS_FAIL -> "上传失败"
            else -> "未知状态"
        }
    }

    /**
     * Mutable state of one task, shared by the request callbacks, the threads started in this
     * object and partUploadHandler. Only the executor accessor is synchronized.
     */
    class VideoUploadInfo {
        var uploadId: String = ""
        var projectId: String = ""
        var videoPath: String = ""
        var videoHasSubmit: Boolean = false
        var videoHeight: Int = 0
        var videoWidth: Int = 0
        var videoRotate: Int = 0
        var videoDuration: Long = 0
        /**
         * Set from the video token's fileName before initiation, and sent as the video key in the
         * publish request.
         */
        var videoUploadObjectKey: String = ""
        var videoCoverPath: String = ""
        var videoTitle: String = ""
        var videoInfo: String = ""
        /**
         * One of the SEND_STATUS_* values.
         */
        var sendStatus: Int = 0
        /**
         * Sent as the cover key in the publish request.
         */
        var coverUploadObjectKey: String = ""
        var sendFailCode: Int = 0
        var sendFailMessage: String = ""
        var timeRemain: String = ""
        var speedDesc: String = ""
        /**
         * One of the UPLOAD_STATUS_* values.
         */
        var videoUploadStatus: Int = 0
        var startUploadTimestamp: Long = 0
        var lastUploadSize: Long = 0
        /**
         * Built by createVideoUploadInfo, with one entry per part in part-number order.
         */
        var uploadParts: List<UploadPart> = ArrayList()
        var partSize: Int = 0
        var partCount: Int = 0
        var videoFileLength: Long = 0
        var videoUploadOSSAsyncTask: OSSAsyncTask<ResumableUploadResult>? = null
        var coverUploadOSSAsyncTask: OSSAsyncTask<PutObjectResult>? = null
        private var executorService: ExecutorService? = null
        /**
         * Empty until initMultipartUpload succeeds. startUploadVideo uses its emptiness to choose
         * between initiating and resuming.
         */
        var ossUploadId: String = ""
        var ossClient: OSSClient? = null
        var bucketName: String = ""
        var objectKey: String = ""
        var fromCreate: Boolean = false
        var lastUploadTimeMills: Long = 0
        var reProduceParams: ReProduceParams? = null
        var videoPublishParams: VideoPublishParams? = null

        /**
         * Synchronized, so concurrent first calls share one pool. Five threads plus a queue of
         * five hold at most ten tasks; a further submission goes to the pool's default rejection
         * policy, which throws RejectedExecutionException.
         */
        @Synchronized
        fun uploadExecutorService(): ExecutorService {
            if (executorService == null) {
                executorService = ThreadPoolExecutor(
                    MULTI_PART_UPLOAD_MAX_THREAD, MULTI_PART_UPLOAD_MAX_THREAD, 60L, TimeUnit.SECONDS,
                    ArrayBlockingQueue<Runnable>(5),
                    Util.threadFactory("upload ThreadPoolExecutor", false)
                )
            }
            return executorService!!
        }

        override fun toString(): String {
            return "uploadId='$uploadId' \n" +
                    "videoUploadStatus=${getUploadStatusDesc(videoUploadStatus)} \n" +
                    "startUploadTimestamp=$startUploadTimestamp \n " +
                    "videoPath='$videoPath'\n " +
                    "videoDuration=$videoDuration\n" +
                    "videoUploadOSSAsyncTask: completed = ${videoUploadOSSAsyncTask?.isCompleted}, canceled = ${videoUploadOSSAsyncTask?.isCanceled}\n " +
                    "videoCoverPath='$videoCoverPath'\n" +
                    "videoHeight=$videoHeight\n" +
                    "videoWidth=$videoWidth\n" +
                    "videoTitle='$videoTitle'\n" +
                    "videoInfo='$videoInfo'\n " +
                    "videoRotate=$videoRotate\n" +
                    "videoHasSubmit=$videoHasSubmit\n" +
                    "coverUploadOSSAsyncTask: completed = ${coverUploadOSSAsyncTask?.isCompleted}, canceled = ${coverUploadOSSAsyncTask?.isCanceled}\n" +
                    "sendStatus=${getSendStatusDesc(sendStatus)}\n" +
                    "sendFailCode=$sendFailCode\n" +
                    "sendFailMessage=$sendFailMessage"
        }
    }

    /**
     * One numbered slice of the file. eTag starts empty and uploadStatus starts at
     * PART_STATUS_WAIT.
     */
    data class UploadPart(
        val partNumber: Int,
        var eTag: String = "",
        var partSize: Int = 0,
        var uploadStatus: Int = PART_STATUS_WAIT
    ) {
        override fun toString(): String {
            return "UploadPart(partNumber=$partNumber, eTag='$eTag', partSize=$partSize, uploadStatus=$uploadStatus)"
        }
    }

    /**
     * Posted on EventBus to report the state of a video transfer. progress is a percentage of
     * completed parts.
     */
    data class VideoUploadEvent(
        val uploadId: String, val uploadStatus: Int
        , var uploadDotUpdate: Boolean = false
        , val progress: Int = 0)

    /**
     * Attached to the restart analytics event; doUpload fills it with "auto" or "manual".
     */
    data class RetryExtParams(val restartType: String = "")
}
