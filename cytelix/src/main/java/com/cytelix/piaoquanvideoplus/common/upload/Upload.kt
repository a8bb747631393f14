/*
 * Uploads a video to OSS in parts and then its cover, with clients built from an OssStsToken's STS
 * fields. All state lives in VideoUploadManager.VideoUploadInfo. PartUploadHandler's own thread
 * checks and starts each part, the upload's executor sends the bytes, and each result is posted
 * back to that thread, which picks the next part or completes the upload. Progress, failure and
 * success go out as EventBus VideoUploadEvents. uploadCoverTask puts the cover and then sends the
 * video from the main thread.
 */
package com.cytelix.piaoquanvideoplus.common.upload

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.PartETag
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.UploadPartRequest
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.bean.OssStsToken
import com.cytelix.piaoquanvideoplus.common.VideoSubmitStatusEvent
import org.greenrobot.eventbus.EventBus
import java.io.RandomAccessFile

/**
 * File-type codes, the values UploadFileType accepts.
 */
const val UPLOAD_FILE_TYPE_PIC = 1
const val UPLOAD_FILE_TYPE_VIDEO = 2
const val UPLOAD_FILE_TYPE_VOICE = 3
const val UPLOAD_FILE_TYPE_FILE = 4
const val UPLOAD_FILE_TYPE_GIF = 5

/**
 * Scene codes, the values UploadSceneType accepts.
 */
const val UPLOAD_SCENE_VIDEO = 1
const val UPLOAD_SCENE_USER = 2

/** An OSS client on the token's endpoint whose credentials are the token's STS fields. */
fun OssStsToken.getStsClient(): OSSClient {
    val token = this
    // The SDK asks this provider for credentials and gets the same token's fields each time; no
    // newer token is ever fetched.
    val credentialProvider = object : OSSFederationCredentialProvider() {
        override fun getFederationToken(): OSSFederationToken =
            OSSFederationToken(token.accessKeyId, token.accessKeySecret, token.securityToken, token.expiration)
    }
    val conf = ClientConfiguration()
    // Sets 30 s connect and socket timeouts, at most five requests at once, and two retries of a
    // failed request.
    conf.connectionTimeout = 30 * 1000
    conf.socketTimeout = 30 * 1000
    conf.maxConcurrentRequest = 5
    conf.maxErrorRetry = 2
    // An endpoint given by IP address gets this Host header (the SDK then leaves the bucket out of the path).
    conf.ipWithHeader = java.net.URI(endPoint).authority
    return OSSClient(App.get(), endPoint, credentialProvider, conf)
}

/**
 * Each call starts a new HandlerThread, and every message and post of the returned handler runs
 * there one at a time.
 */
fun createPartUploadHandler(): PartUploadHandler {
    val thread = HandlerThread("PartUploadHandler")
    thread.start()
    return PartUploadHandler(thread)
}

/**
 * Uploads a video's parts: each PartUploadStart message uploads one part on the upload's
 * executor; a finished part starts the next waiting one, and when all are done the multipart
 * upload is completed (and the cover follows when the video was already submitted).
 */
class PartUploadHandler(thread: HandlerThread) : Handler(thread.looper) {
    /**
     * Names a part by its upload id and its 1-based part number, the number that OSS takes.
     */
    data class PartUploadStart(val uploadId: String, val partNumber: Int)

    /**
     * Counts the parts that succeeded; this feeds both the progress percentage and the check that
     * every part is in.
     */
    fun getCompletedPartCount(parts: List<VideoUploadManager.UploadPart>): Int =
        parts.count { it.uploadStatus == VideoUploadManager.PART_STATUS_UPLOAD_SUCCESS }

    fun sendPartUploadMsg(start: PartUploadStart) {
        sendMessage(obtainMessage(MSG_PART_START, start))
    }

    /** Logs the failure; an upload given (one failed before its parts) is marked failed and told, so its bar offers a retry. */
    fun handleOssClientException(e: Exception, info: VideoUploadManager.VideoUploadInfo? = null) {
        Log.e(VideoUploadManager.TAG, "oss upload failed", e)
        if (info == null) return
        info.videoUploadStatus = VideoUploadManager.UPLOAD_STATUS_FAIL
        postUploadEvent(info, VideoUploadManager.UPLOAD_STATUS_FAIL)
    }

    /**
     * Drops the message when the upload or the part is not found, or when the part is uploading or
     * done, so a repeated start never uploads a part twice; waiting and failed parts do start.
     */
    override fun handleMessage(msg: Message) {
        val start = msg.obj as PartUploadStart
        val info = VideoUploadManager.getVideoUploadInfo(start.uploadId) ?: return
        val part = info.uploadParts.firstOrNull { it.partNumber == start.partNumber } ?: return
        if (part.uploadStatus == VideoUploadManager.PART_STATUS_UPLOADING || part.uploadStatus == VideoUploadManager.PART_STATUS_UPLOAD_SUCCESS) return
        part.uploadStatus = VideoUploadManager.PART_STATUS_UPLOADING
        info.uploadExecutorService().execute { uploadPart(info, part) }
    }

    private fun uploadPart(info: VideoUploadManager.VideoUploadInfo, part: VideoUploadManager.UploadPart) {
        try {
            // Reads part.partSize bytes starting at (partNumber - 1) * info.partSize. With an
            // info.partSize of 1048576, part 3 starts at byte 2097152. readFully throws if the
            // file ends first, which fails the part.
            val bytes = ByteArray(part.partSize)
            RandomAccessFile(info.videoPath, "r").use {
                it.seek((part.partNumber - 1).toLong() * info.partSize)
                it.readFully(bytes)
            }
            val request = UploadPartRequest(info.bucketName, info.objectKey, info.ossUploadId, part.partNumber)
            request.partContent = bytes
            part.eTag = info.ossClient!!.uploadPart(request).eTag
            part.uploadStatus = VideoUploadManager.PART_STATUS_UPLOAD_SUCCESS
        } catch (e: Exception) {
            part.uploadStatus = VideoUploadManager.PART_STATUS_UPLOAD_FAIL
            // Only logs: with no info passed, the upload's failure is set later in onPartFinished.
            handleOssClientException(e)
        }
        post { onPartFinished(info, part) }
    }

    /**
     * A single failed part fails the whole upload. Otherwise each finished part starts at most one
     * waiting part, so the number of parts in flight stays as it began. When none wait and all
     * have succeeded, the upload is completed; while others still run, nothing more happens.
     */
    private fun onPartFinished(info: VideoUploadManager.VideoUploadInfo, part: VideoUploadManager.UploadPart) {
        // Late part results are ignored once the upload has left the uploading state.
        if (info.videoUploadStatus != VideoUploadManager.UPLOAD_STATUS_UPLOADING) return
        if (part.uploadStatus == VideoUploadManager.PART_STATUS_UPLOAD_FAIL) {
            info.videoUploadStatus = VideoUploadManager.UPLOAD_STATUS_FAIL
            postUploadEvent(info, VideoUploadManager.UPLOAD_STATUS_FAIL)
            return
        }
        postUploadEvent(info, VideoUploadManager.UPLOAD_STATUS_UPLOADING)
        val next = info.uploadParts.firstOrNull { it.uploadStatus == VideoUploadManager.PART_STATUS_WAIT }
        when {
            next != null -> sendPartUploadMsg(PartUploadStart(info.uploadId, next.partNumber))
            getCompletedPartCount(info.uploadParts) == info.partCount -> completeMultipartUpload(info)
        }
    }

    fun completeMultipartUpload(info: VideoUploadManager.VideoUploadInfo) {
        post {
            // The last two parts may finish together and both ask for the completion: it runs once.
            if (info.videoUploadStatus != VideoUploadManager.UPLOAD_STATUS_UPLOADING) return@post
            try {
                // The eTags go in the order of uploadParts, each paired with its part number.
                val request = CompleteMultipartUploadRequest(info.bucketName, info.objectKey, info.ossUploadId,
                    info.uploadParts.map { PartETag(it.partNumber, it.eTag) })
                info.ossClient!!.completeMultipartUpload(request)
                info.videoUploadStatus = VideoUploadManager.UPLOAD_STATUS_SUCCESS
                postUploadEvent(info, VideoUploadManager.UPLOAD_STATUS_SUCCESS)
                // The cover starts here only when the video was already submitted, and it is
                // handed to the main thread.
                if (info.sendStatus == VideoUploadManager.SEND_STATUS_SUBMIT) {
                    Handler(App.get().mainLooper).post { VideoUploadManager.startUploadCoverImage(info) }
                }
            } catch (e: Exception) {
                info.videoUploadStatus = VideoUploadManager.UPLOAD_STATUS_FAIL
                postUploadEvent(info, VideoUploadManager.UPLOAD_STATUS_FAIL)
                handleOssClientException(e)
            }
        }
    }

    private fun postUploadEvent(info: VideoUploadManager.VideoUploadInfo, status: Int) {
        // Integer percentage of succeeded parts: 2 of 3 gives 66, and an upload with no parts
        // reports 100.
        val progress = if (info.partCount == 0) 100 else getCompletedPartCount(info.uploadParts) * 100 / info.partCount
        EventBus.getDefault().post(VideoUploadManager.VideoUploadEvent(info.uploadId, status, false, progress))
    }

    companion object {
        private const val MSG_PART_START = 1
    }
}

/** Uploads the cover (runs off the main thread), then sends the video when the cover is up. */
fun uploadCoverTask(info: VideoUploadManager.VideoUploadInfo, token: OssStsToken) {
    // Runs on the calling thread and blocks on putObject; this first status event goes out from
    // that thread.
    info.sendStatus = VideoUploadManager.SEND_STATUS_UPLOADING_COVER
    EventBus.getDefault().post(VideoSubmitStatusEvent(info.uploadId))
    try {
        token.getStsClient().putObject(PutObjectRequest(token.bucket, token.fileName, info.videoCoverPath))
        info.coverUploadObjectKey = token.fileName
        info.sendStatus = VideoUploadManager.SEND_STATUS_COVER_SUCCESS
    } catch (e: Exception) {
        Log.e(VideoUploadManager.TAG, "cover upload failed", e)
        info.sendStatus = VideoUploadManager.SEND_STATUS_COVER_FAIL
    }
    // The second status event and the send run on the main thread; a cover that failed stops here,
    // and the video is not sent.
    Handler(App.get().mainLooper).post {
        EventBus.getDefault().post(VideoSubmitStatusEvent(info.uploadId))
        if (info.sendStatus == VideoUploadManager.SEND_STATUS_COVER_SUCCESS) VideoUploadManager.doSendVideo(info)
    }
}

/** Opened from the upload notification: brings the app back to where it was. */
class UploadNotificationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // It finishes in onCreate, so it shows nothing of its own.
        finish()
    }
}
