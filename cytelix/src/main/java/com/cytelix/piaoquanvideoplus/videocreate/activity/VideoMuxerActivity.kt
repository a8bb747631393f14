/*
 * Drives a video-composition screen. launchActivity checks the parts, stores them in a shared
 * companion list and sends the draft id, background music and publish params through the Intent.
 * onCreate starts a CreateVideoMuxer over that list and merges its per-task progress into one
 * cumulative bar. On completion it asks the draft service for the upload status, waits for a
 * DraftUploadStatusEvent on EventBus and saves the project to obtain a project id, then opens the
 * cover chooser and finishes. Confirming back or destroying the screen sets canceled and cancels
 * the muxer.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.upload.ChooseCoverActivity
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.CreateVideoMuxerCancelEvent
import com.cytelix.piaoquanvideoplus.common.DraftUploadStatusEvent
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.common.rxManager
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.EmptyResponseSubscriber
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.bean.MuxActionParams
import com.cytelix.piaoquanvideoplus.videocreate.bean.ReProduceParams
import com.cytelix.piaoquanvideoplus.videocreate.bean.VideoPublishParams
import com.cytelix.piaoquanvideoplus.videocreate.draft.ExDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.SDraftData
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp.sendDraftToService
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue.LruSDataManager
import com.cytelix.piaoquanvideoplus.videocreate.media.MediaMaterialDownloader
import com.cytelix.piaoquanvideoplus.videocreate.muxer.CreateVideoMuxer
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService

import java.io.File

import kotlinx.android.synthetic.main.activity_video_muxer_progress.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VideoMuxerActivity : BaseActivity() {


    override fun getLayoutId() = R.layout.activity_video_muxer_progress
    override fun keepScreenOn() = true

    /**
     * Set by the back-press confirmation and by onDestroy. onComplete returns early and onError
     * skips its toast and finish when it is true, so a result arriving after the user left neither
     * navigates nor toasts.
     */
    var canceled = false
    private var createVideoMuxer: CreateVideoMuxer? = null
    /**
     * Stored by checkDraftPushStatus and invoked by onEvent after saveProject for status 2 or 3.
     * This is how muxing completion resumes once the draft service answers.
     */
    private var mCheckDraftPushListener: (() -> Unit)? = null
    private var mReProduceParams: ReProduceParams? = null
    private var mVideoPublishParams: VideoPublishParams? = null


    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle("退出后将停止合成视频")
            .setCancelable(true)
            .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which ->

            })
            .setPositiveButton("退出", DialogInterface.OnClickListener { dialog, which ->
                this.canceled = true
                createVideoMuxer?.cancelMuxer()

                // Tells the draft service to stop checking the upload status for mDraftId, since
                // no completion will be waiting for the answer.
                sendDraftToService(
                    DispatchDraftHandleMessage(
                        DraftHandleService.HandleType.CANCEL_CHECK_DRAFT_UPLOAD_STATUS,
                        null, ExDraftData(null, null, 0, null, mDraftId, null, null)
                    )
                )

                bizTypeAndObjectTypeReport(BizTypeAndObjectType("speedApp_videoCompose_mux_cancel","muxAction"))


                EventBus.getDefault().post(CreateVideoMuxerCancelEvent())
                // Reached only from the positive button, so choosing the negative button just
                // dismisses the dialog and muxing keeps running.
                super.onBackPressed()

            }).create().show()
    }

    /**
     * Read from the Intent in onCreate, and empty when no id was passed. It is used for the status
     * check, the LruSDataManager lookup and saveProject.
     */
    var mDraftId = ""

    /**
     * Filled only by a saveProject response. While it is blank pushUpdateProject does nothing, and
     * its value is copied into both param objects before the cover chooser opens.
     */
    private var mProjectId = ""

    companion object {

        /**
         * Parts travel through this static list instead of the Intent. onCreate, onPrepare and
         * getFirstVideoCoverUrl read it, and each launch clears and refills it.
         */
        var sCreateParts: MutableList<CreatePart> = ArrayList()

        fun launchActivity(
            context: Context,
            createParts: List<CreatePart>,
            bgMusicBean: BgMusicBean? = null,
            draftId: String = "",
            reProduceParams: ReProduceParams? = null,
            videoPublishParams: VideoPublishParams? = null
        ) {


            // Validation stops at the first problem with a toast and returns without starting the
            // screen. Each part's voice check runs before its media items are checked.
            for (createPart in createParts) {
                // A part whose voiceSource is 1 must have sentenceVoiceCompleted set before
                // composition may start.
                if (createPart.voiceSource == 1 && !createPart.sentenceVoiceCompleted) {
                    ToastUtil.showToast("正在生成语音")
                    return
                }

                for (mediaItemEntity in createPart.mediaItemEntities) {
                    if (mediaItemEntity is AlbumMediaItem) {
                        // Album items need their local file to exist; material items must not be
                        // in the middle of a download.
                        if (!File(mediaItemEntity.path).exists()) {
                            ToastUtil.showToast("文件已丢失")
                            return
                        }
                    } else if (mediaItemEntity is MaterialMediaItem) {
                        if (MediaMaterialDownloader.isDownloading(mediaItemEntity.materialKey)) {
                            ToastUtil.showToast("素材正在下载中")
                            return
                        }
                    }
                }

            }


            val intent = Intent(context, VideoMuxerActivity::class.java)


            // Filled only after every check passes, so a rejected launch leaves the previous
            // contents in place.
            sCreateParts.clear()
            sCreateParts.addAll(createParts)
            if (bgMusicBean != null) intent.putExtra(
                Constants.BG_MUSIC_BEAN,
                bgMusicBean
            )
            intent.putExtra("VIDEO_CREATE_DRAFT_ID", draftId)
            reProduceParams?.let{
                intent.putExtra("reProduceParams", it)
            }

            videoPublishParams?.let {
                it.buildCreatePartsInfo(createParts)
                // Accumulates editing time. For example, editStartTime 1000, now 5000 and a prior
                // editCostTime of 2000 give 6000. composeStartTime then marks the start of muxing.
                it.editCostTime = System.currentTimeMillis() - it.editStartTime + it.editCostTime
                it.composeStartTime = System.currentTimeMillis()
                intent.putExtra("videoPublishParams", it)
            }

            context.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        this.mDraftId = intent.getStringExtra("VIDEO_CREATE_DRAFT_ID") ?: ""
        this.mReProduceParams = intent.getParcelableExtra("reProduceParams")
        this.mVideoPublishParams = intent.getParcelableExtra("videoPublishParams")

        bizTypeAndObjectTypeReport(BizTypeAndObjectType("speedApp_videoCompose_mux_start","muxAction"))

        // Takes the path of the first media item of the first part that has any items, and shows
        // it as the preview image.
        var firstVideoCoverUrl = getFirstVideoCoverUrl(sCreateParts)
        firstVideoCoverUrl?.let {
            Glide.with(this)
                .load(it)
                .into(muxer_image)
        }


        // State shared by the listener callbacks. tmpHashCode identifies the task currently
        // reporting, sumProgress adds up the final values of earlier tasks, tmpProgress holds the
        // current task's last value, and tmpProName keeps the latest description for the long
        // press.
        var tmpHashCode: Any? = null
        var sumProgress = 0
        var tmpProgress = 0
        var tmpProName = ""
        createVideoMuxer = CreateVideoMuxer(sCreateParts, object : CreateVideoMuxer.MuxerListener {
            override fun onComplete(path: String, outputWidth: Int, outputHeight: Int) {

                if(canceled) return
                try {
                    // Completion is deferred until the draft status event and saveProject have
                    // run. If this call throws, it goes straight to the cover chooser instead.
                    checkDraftPushStatus(mDraftId) {
                        toChooseCover(path, outputWidth, outputHeight)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    this@VideoMuxerActivity.toChooseCover(path, outputWidth, outputHeight)
                    LogUtils.d(TAG, "CreateVideoMuxer onComplete：" + e.message)
                }

            }

            override fun onProgress(progress: Int, desc: String, hashCode: Any) {
                tmpProName = desc
                if (tmpHashCode == null) {
                    tmpHashCode = hashCode
                }

                // 切换到下一个任务时，累加上一个任务的进度
                if (tmpHashCode != hashCode) {
                    sumProgress += tmpProgress
                    tmpHashCode = hashCode
                }

                // Example: task A's last report was 80, then task B reports 30, so sumProgress
                // becomes 80 and the bar target is 110.
                val currentProgress =
                    (sumProgress + progress)
                // The bar never moves backwards; smaller values are ignored, but tmpProgress is
                // still updated below.
                if (currentProgress >= muxer_progress.progress) {
                    muxer_progress.progress = sumProgress + progress
                    var consumeFloat =
                        (muxer_progress.progress.toFloat() / muxer_progress.max * 100).toInt()
                    txt_progress.text = "$consumeFloat%"
                    LogUtils.d(
                        TAG,
                        "合成进度----：虚拟：$consumeFloat hashCode:${hashCode.toString()} viewProgress:${muxer_progress.progress}  总进度：${muxer_progress.max}"
                    )
                }
                tmpProgress = progress

            }


            override fun onError(msg: String) {
                // Reports status 99 only if a project id already exists; otherwise
                // pushUpdateProject does nothing.
                pushUpdateProject(99)
                bizTypeAndObjectTypeReport(BizTypeAndObjectType("speedApp_videoCompose_mux_error","muxAction"),MuxActionParams(msg))
                // The muxer's own start failure reports from its worker thread.
                runOnUiThread {
                    if (!canceled) {
                        ToastUtil.showToast("视频合成失败")
                        finish()
                    }
                }

            }

            override fun onPrepare(size: Int, progressName: String) {
                // Allots 100 units per counted task. For example, 2 video items plus size 3 gives
                // a max of 500.
                muxer_progress.max = (getVideoTotalSize(sCreateParts) + size) * 100

                LogUtils.d(
                    TAG,
                    "FFmpeg 合计执行个数为:" + (muxer_progress.max / 100)
                )
            }

        }, getBgMusicBean())

        createVideoMuxer?.start()

        button_close.setOnClickListener {
            onBackPressed()
        }

        cancel_button.setOnClickListener {

        }

        // A long press shows the description of the task that reported last.
        hint_text.setOnLongClickListener {
            ToastUtil.showToast(tmpProName)
            true
        }
    }

    /**
     * Counts media items flagged isVideo across all parts. Parts without items add nothing, and
     * the parameter hides the companion list of the same name.
     */
    internal fun getVideoTotalSize(sCreateParts: List<CreatePart>): Int {
        var videoCount = 0


        for (createPart in sCreateParts) {
            if (createPart.mediaItemEntities != null) {
                for (mediaItemEntity in createPart!!.mediaItemEntities) {
                    if (mediaItemEntity!!.isVideo) {
                        videoCount++
                    }
                }
            }
        }

        return videoCount
    }


    /**
     * Sends the cached text for mDraftId, or the default SDraftData JSON when none is cached or it
     * is empty. The callback runs from both requestComplete and responseOnError, so the flow
     * continues even when saving fails, and mProjectId then stays unchanged.
     */
    private fun saveProject(callback: (() -> Unit)) {
        val playText = LruSDataManager[mDraftId] ?: ""
        rxManager.add(
            DraftService.getInstance()
                .saveProject("", mDraftId, "", 0, if (playText.isEmpty()) SDraftData().getDefaultSDataJson() else playText)
                .subscribe(object :
                    BaseResponseSubscriber<String>() {
                    override fun responseOnNext(response: String?) {
                        response?.also {
                            this@VideoMuxerActivity.mProjectId = it
                        }

                    }

                    override fun requestComplete() {
                        super.requestComplete()
                        callback.invoke()
                    }

                    override fun responseOnError(errorMessage: String?) {
                        super.responseOnError(errorMessage)
                        callback.invoke()
                    }

                })

        )
    }

    /**
     * Shows a waiting message, asks DraftHandleService to check the upload status of draftId, and
     * stores complete. The answer arrives later as a DraftUploadStatusEvent handled by onEvent.
     */
    internal fun checkDraftPushStatus(
        draftId: String,
        complete: (() -> Unit)
    ) {
        progress_desc_text.text = "准备中,请等待..."
        LogUtils.d(TAG, "准备中,请等待...")

        sendDraftToService(
            DispatchDraftHandleMessage(
                DraftHandleService.HandleType.CHECK_DRAFT_UPLOAD_STATUS,
                null, ExDraftData(null, null, 0, null, draftId, null, null)
            )
        )

        this.mCheckDraftPushListener = complete
    }

    /**
     * Delivered on the main thread. Status 1 only updates the text, statuses 2 and 3 both save the
     * project and then resume completion, and any other value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(status: DraftUploadStatusEvent) {
        when (status.status) {
            1 -> {
                LogUtils.d(TAG, "正在准备中,请等待...")
                progress_desc_text.text = "正在准备中,请等待..."
            }
            2 -> {
                LogUtils.d(TAG, "出错了...")
                saveProject { mCheckDraftPushListener?.invoke() }
            }
            3 -> {
                saveProject { mCheckDraftPushListener?.invoke() }
            }

        }
    }

    internal fun toChooseCover(
        path: String,
        outputWidth: Int,
        outputHeight: Int
    ) {
        // Marks the project with status 5 before leaving for the cover chooser; this does nothing
        // if saveProject produced no id.
        pushUpdateProject(5)
        val retriever =
            MediaMetadataRetriever()
        // The retriever is released in finally even when extraction fails. A missing duration
        // makes !! throw, and the exception propagates to the caller.
        val duration = try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        } finally {
            retriever.release()
        }
        // Describes the output as a video/mp4 item with the muxer's output size and the duration
        // in milliseconds.
        val item = Item(
            0,
            "video/mp4",
            0,
            outputWidth,
            outputHeight,
            duration
        )
        item.uri = Uri.fromFile(File(path))

        // Copies the project id into both param objects so the cover chooser receives it along
        // with them.
        this.mReProduceParams?.projectId = mProjectId
        this.mVideoPublishParams?.projectId = mProjectId
        ChooseCoverActivity.launchActivityFromUpload(
            this@VideoMuxerActivity,
            item, true, mProjectId, mReProduceParams, mVideoPublishParams
        )

        // Reports completion with the reproduce params, or with an empty map when there are none.
        bizTypeAndObjectTypeReport(BizTypeAndObjectType("speedApp_videoCompose_mux_complete","muxAction"),mReProduceParams?: mapOf<String,String>())

        finish()
    }


    /**
     * Sends the status update without waiting for a result, and only once saveProject has set a
     * project id.
     */
    internal fun pushUpdateProject(status: Int) {
        if (!this.mProjectId.isNullOrBlank()) {
            rxManager.add(
                DraftService.getInstance().updateProject(mProjectId, status)
                    .subscribe(EmptyResponseSubscriber())
            )
        }
    }

    private fun getBgMusicBean(): BgMusicBean? {
        // Returns null when there is no Intent or no background music extra.
        return if (intent == null || intent.getParcelableExtra<Parcelable>(
                Constants.BG_MUSIC_BEAN
            ) == null
        ) null else intent.getParcelableExtra(Constants.BG_MUSIC_BEAN)
    }

    /**
     * canceled is set before the muxer is cancelled so that callbacks fired during teardown are
     * ignored. The EventBus subscription ends here, matching the register call in onCreate.
     */
    override fun onDestroy() {
        canceled = true
        createVideoMuxer?.cancelMuxer()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }



    /**
     * Returns the path of the very first media item found, whether or not it is a video;
     * break@loop leaves both loops. Any exception is logged and the function returns null.
     */
    private fun getFirstVideoCoverUrl(createParts: List<CreatePart>): String? {
        try {
            var cover: MediaItemEntity? = null
            if (createParts.size > 0) {
                loop@ for (createPart in createParts) {
                    for (mediaItemEntity in createPart!!.mediaItemEntities) {
                        cover = mediaItemEntity
                        LogUtils.d(TAG, "选择的 conver:$cover")
                        break@loop
                    }
                }
            }
            return cover?.path
        } catch (e: Throwable) {
            e.printStackTrace()

            Log.e(TAG, "getFirstVideoCoverUrl fail . " + e.cause?.message)
        }
        return null
    }
}
