/*
 * Shows the state of one video upload task by switching among an in-progress panel, a failure
 * panel with a retry button, a success panel and a send-status panel. attachUploadVideo stores the
 * task and at once replays its current state through the same handlers that EventBus calls, so a
 * newly bound view and a live update take the same path. Those handlers act only on events whose
 * uploadId matches the stored task. The view receives events only between onAttachedToWindow and
 * onDetachedFromWindow. The retry button reads the stored task's statuses to pick which
 * VideoUploadManager step to repeat.
 */
package com.cytelix.piaoquanvideoplus.view.widget.upload

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.upload.VideoEditActivity
import com.cytelix.piaoquanvideoplus.common.VideoSubmitStatusEvent
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.SPUtils
import com.cytelix.piaoquanvideoplus.videocreate.util.CreateUtil

import kotlinx.android.synthetic.main.layout_video_upload_grid.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 视频上传宫格View
 */
class VideoUploadGridView : RelativeLayout {

    /**
     * The task currently bound. It is null until attachUploadVideo is first called, and until then
     * the retry click does nothing. Its uploadId filters every incoming event, and the submit
     * handler reads this object's fields rather than the event's.
     */
    private var attachedVideoUploadInfo: VideoUploadManager.VideoUploadInfo? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        init(context)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        // Inflating with this view as root adds the layout's children directly to it, and the
        // synthetic view references used below resolve only after this.
        LayoutInflater.from(context).inflate(R.layout.layout_video_upload_grid, this)
        grid_upload_fail_retry.setOnClickListener {
            // videoUploadStatus is checked first, so a failed video upload is retried ahead of any
            // send failure. For sendStatus 8, fail code 1015 opens VideoEditActivity instead of
            // resending. Any other combination of statuses makes the click do nothing.
            attachedVideoUploadInfo?.let { uploadInfo ->
                // 4: 视频上传失败；5: 封面上传失败；8: 发布失败
                if (uploadInfo.videoUploadStatus == 4) {
                    VideoUploadManager.startUploadVideo(context, uploadInfo, false)
                } else if (uploadInfo.sendStatus == 5) {
                    VideoUploadManager.startUploadCoverImage(uploadInfo)
                } else if (uploadInfo.sendStatus == 8) {
                    // 失败码 1015 需修改后再发布
                    if (uploadInfo.sendFailCode == 1015) {
                        VideoEditActivity.launchActivityFromUpload(context, uploadInfo.uploadId, true)
                    } else {
                        VideoUploadManager.doSendVideo(uploadInfo)
                    }
                }
            }
        }
    }

    /**
     * 绑定视频上传任务数据
     */
    fun attachUploadVideo(videoUploadInfo: VideoUploadManager.VideoUploadInfo) {

        // 设置相关数据
        attachedVideoUploadInfo = videoUploadInfo

        // 隐藏上传界面
        grid_upload_container.visibility = View.GONE
        // Only these three panels are hidden here; send_status_container keeps its visibility
        // until a submit event handler changes it.
        grid_upload_fail_container.visibility = View.GONE
        grid_upload_success_container.visibility = View.GONE

        // 判断并设置状态
        if (videoUploadInfo.videoUploadStatus == 4) {
            // The handlers are called directly rather than posted, so the view shows the task's
            // stored state at once, even before it is registered on EventBus.
            onVideoUploadEvent(VideoUploadManager.VideoUploadEvent(videoUploadInfo.uploadId, videoUploadInfo.videoUploadStatus))
        } else if (videoUploadInfo.sendStatus == 8 || videoUploadInfo.sendStatus == 5) {
            onVideoSubmitStatusEvent(VideoSubmitStatusEvent(videoUploadInfo.uploadId))
        } else {
            // Only status 2 gets a progress value computed here. Other values leave the panels
            // hidden until an event arrives.
            if (videoUploadInfo.videoUploadStatus == 2) {
                val uploadSuccessCount = videoUploadInfo.uploadParts.count {
                    it.uploadStatus == 2
                }
                // Progress is the share of parts whose uploadStatus is 2, as a whole percent by
                // integer division: 3 of 8 parts gives 300 / 8 = 37. partCount must be nonzero, or
                // the division throws.
                var uploadProgress = uploadSuccessCount * 100 / videoUploadInfo.partCount
                onVideoUploadEvent(VideoUploadManager.VideoUploadEvent(videoUploadInfo.uploadId, videoUploadInfo.videoUploadStatus, progress = uploadProgress))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoSubmitStatusEvent(videoSubmitStatusEvent: VideoSubmitStatusEvent) {
        // The event carries only an id. Which panel appears depends on the bound task's sendStatus
        // at the moment the event is handled.
        if (videoSubmitStatusEvent.uploadId == attachedVideoUploadInfo?.uploadId) {
            attachedVideoUploadInfo?.let {
                when (it.sendStatus) {
                    // Statuses 2, 3, 4 and 6 show only the send-status panel, with the text
                    // VideoUploadManager gives for that status.
                    2, 3, 4, 6 -> {
                        send_status_container.visibility = View.VISIBLE
                        grid_upload_container.visibility = View.GONE
                        grid_upload_fail_container.visibility = View.GONE
                        grid_upload_success_container.visibility = View.GONE
                        send_status_text.text = VideoUploadManager.getSendStatusDesc(it.sendStatus)
                    }
                    5 -> {
                        send_status_container.visibility = View.GONE
                        grid_upload_container.visibility = View.GONE
                        grid_upload_fail_container.visibility = View.VISIBLE
                        grid_upload_success_container.visibility = View.GONE
                        // The message tells a cover file that still exists apart from one that is
                        // missing, using VideoUploadManager.isFileExist on videoCoverPath.
                        if (VideoUploadManager.isFileExist(it.videoCoverPath)) {
                            fail_desc_text.text = "封面上传失败"
                        } else {
                            fail_desc_text.text = "封面文件缺失"
                        }
                        grid_upload_fail_retry.text = "重试"
                    }
                    8 -> {
                        send_status_container.visibility = View.GONE
                        grid_upload_container.visibility = View.GONE
                        grid_upload_fail_container.visibility = View.VISIBLE
                        grid_upload_success_container.visibility = View.GONE
                        // Fail code 1015 shows the task's own sendFailMessage and labels the
                        // button for editing. This matches the click handler, which opens
                        // VideoEditActivity for that code.
                        if (it.sendFailCode == 1015) {
                            fail_desc_text.text = it.sendFailMessage
                            grid_upload_fail_retry.text = "修改"
                        } else {
                            fail_desc_text.text = "发布失败"
                            grid_upload_fail_retry.text = "发布"
                        }
                    }
                    7 -> {
                        send_status_container.visibility = View.GONE
                        grid_upload_container.visibility = View.GONE
                        grid_upload_fail_container.visibility = View.GONE
                        grid_upload_success_container.visibility = View.VISIBLE
                        // 进行界面动画
                        startSuccessAnimation()

                        // Only tasks with fromCreate set go on to the album save step.
                        if (it.fromCreate){
                            postSaveImage(it.videoPath)
                            Constants.isOpenDraft
                        }
                    }
                }
            }
        }
    }

    //上传完毕后，保存到相册
    private fun postSaveImage(videoPath: String?) {
        // The save runs only when the SAVE_VIDEO_TO_PIC preference is true, and it defaults to
        // false. The muxer output directory is first cleared of every file except videoPath, and
        // the save callback ignores its result.
        if(SPUtils.getInstance(Constants.SPTAG).getBoolean(Constants.SAVE_VIDEO_TO_PIC,false)){

            LogUtils.d(LogUtils.TAG,"保存到相册的路径为 true :"+videoPath)

            FileUtils.deleteOtherAllFiles(FileUtils.getCreateVideoMuxerOutputDir(),videoPath)

            videoPath?.let { CreateUtil.saveVideoToAlbum(videoPath) { } }
        }
        LogUtils.d(LogUtils.TAG,"保存到相册的路径为:"+videoPath)
    }
    /**
     * Counts dot updates across all upload events this view handles, which drives the cycling
     * "上传中" suffix.
     */
    private var uploadCount = 0

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVideoUploadEvent(videoUploadEvent: VideoUploadManager.VideoUploadEvent) {
        if (videoUploadEvent.uploadId == attachedVideoUploadInfo?.uploadId) {
            when (videoUploadEvent.uploadStatus) {
                // Status 2 shows the progress panel. The speed text falls back to an empty string
                // when speedDesc is blank or no task is bound.
                2 -> {
                    grid_upload_container.visibility = View.VISIBLE
                    grid_upload_fail_container.visibility = View.GONE
                    grid_upload_success_container.visibility = View.GONE
                    grid_upload_progress_bar.progress = videoUploadEvent.progress
                    grid_upload_progress_text.text = "${videoUploadEvent.progress}%"

                    var uploadSpeedTimeText = ""
                    attachedVideoUploadInfo?.let { uploadInfo ->
                        if (uploadInfo.speedDesc.isNotBlank()) {
                            uploadSpeedTimeText = uploadInfo.speedDesc
                        }
                    }

                    var uploadDot = "上传中"
                    // The range 0..maxDot adds maxDot + 1 dots, so counts 1, 2 and 3 give 2, 3 and
                    // 1 dots, and the cycle repeats. uploading_text is left unchanged when
                    // uploadDotUpdate is false.
                    if (videoUploadEvent.uploadDotUpdate) {
                        uploadCount++
                        val maxDot = uploadCount % 3
                        // 循环显示 1 到 3 个点
                        for (dotIndex in 0..maxDot) {
                            uploadDot += "."
                        }
                        uploading_text.text = uploadDot
                    }
                    uploading_speed_time_text.text = uploadSpeedTimeText
                    uploading_speed_time_text.visibility = View.VISIBLE
                }
                // Status 3 changes nothing on screen.
                3 -> {

                }
                // Status 4 shows the failure panel without setting fail_desc_text or the retry
                // label, so both keep their layout or last-set values.
                4 -> {
                    grid_upload_container.visibility = View.GONE
                    grid_upload_fail_container.visibility = View.VISIBLE
                    grid_upload_success_container.visibility = View.GONE
                }
            }
        }
    }

    /**
     * 播放发送成功动画
     */
    private fun startSuccessAnimation() {
        // Fades the success panel's background between the two colors over 1000 ms. ArgbEvaluator
        // blends each color channel separately, whereas the default int evaluator would step
        // through the packed integer values.
        val animator = ObjectAnimator.ofInt(grid_upload_success_container, "backgroundColor",
            *intArrayOf(Color.parseColor("#B3EE0051"), Color.parseColor("#8007C160")))
        animator.duration = 1000
        animator.setEvaluator(ArgbEvaluator())
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Sets the end color explicitly once the animation finishes normally.
                grid_upload_success_container.setBackgroundColor(Color.parseColor("#8007C160"))
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        animator.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.e("VideoUploadGridView", "onAttachedToWindow")
        // This registration pairs with the unregister in onDetachedFromWindow, so a detached view
        // stops receiving events. ThreadMode.MAIN makes both handlers run on the main thread,
        // where they can touch views.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.e("VideoUploadGridView", "onDetachedFromWindow")
        EventBus.getDefault().unregister(this)
    }
}
