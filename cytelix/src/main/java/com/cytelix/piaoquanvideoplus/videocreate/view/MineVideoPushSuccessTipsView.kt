/*
 * Renders an overlay shown after a video is published, offering WeChat and Moments sharing for
 * that video. Building the view inflates its layout, wires the cancel and share buttons and starts
 * a fade-in. setData then supplies the video, loads its cover and reports a popup-view event. A
 * share click shares, detaches the overlay and reports a click event, while cancel only detaches.
 * Detaching calls the unbind callback from setData. The overlay consumes touches so they do not
 * pass through it.
 */
package com.cytelix.piaoquanvideoplus.videocreate.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.PushSucceedData
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport
import com.cytelix.piaoquanvideoplus.common.shareVideo2Moment
import com.cytelix.piaoquanvideoplus.common.shareVideo2Wechat
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.draft.ReportPubishVideoExtParams

class MineVideoPushSuccessTipsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(
    context,
    attrs,
    defStyleAttr
) {

    private var TAG = javaClass.simpleName

    /**
     * Set by setData; the share buttons do nothing until it is non-null.
     */
    private var mVideoBean: VideoBean? = null

    fun init() {
        val rootView =
            LayoutInflater.from(context)
                .inflate(R.layout.layout_push_video_success_tips, this)
        rootView.findViewById<ImageView>(com.melrevo.qingquvideo.R.id.cancel).setOnClickListener {
            // Cancel detaches the overlay without sending a report.
            upBind()
        }
        rootView.findViewById<View>(R.id.ll_wechat).setOnClickListener {
            mVideoBean?.also { videoBean ->
                videoBean.shareVideo2Wechat(context, "payload_wechat_share", videoBean.belongPageSource)
                upBind()
                pushLog(
                    "buttonClick",
                    "speedApp-mine",
                    "speedApp_clickWechat_guideUsersToShare_pubishVideo",
                    videoBean.id
                )
            }



        }
        rootView.findViewById<View>(R.id.ll_wechat_friend).setOnClickListener {
            mVideoBean?.also { videoBean ->
                videoBean.shareVideo2Moment(context, "payload_moment_share", videoBean.belongPageSource)
                upBind()
                pushLog(
                    "buttonClick",
                    "speedApp-mine",
                    "speedApp_clickWechatMoments_guideUsersToShare_pubishVideo",
                    videoBean.id
                )
            }

        }
    }

    /**
     * Null arguments are reported as empty strings: bizType and objectType form
     * BizTypeAndObjectType, the id goes into ReportPubishVideoExtParams and source becomes the
     * page source.
     */
    private fun pushLog(bizType: String?, source: String?, objectType: String?, mVideoId: Int) {
        val mSource = source ?: ""
        val mObjectType = objectType ?: ""
        bizTypeAndObjectTypeReport(
            bizTypeAndObjectType = BizTypeAndObjectType(
                objectType = mObjectType,
                bizType = bizType ?: ""
            ),
            extParams = ReportPubishVideoExtParams(
                videoID = mVideoId,
            ),
            pageSource = mSource
        )
    }

    /**
     *  将该View从parent中移除
     */
    private fun upBind() {
        // Acts only while attached to a ViewGroup, so a second call after removal is a no-op and
        // the unbind callback fires once per attachment.
        if (parent is ViewGroup) {
            val parent = parent as ViewGroup
            parent.removeView(this@MineVideoPushSuccessTipsView)
            mUnBindListener?.invoke()
        }
    }

    var mUnBindListener: (() -> Unit)? = null

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning true claims every touch that reaches this view, so it never falls through to
        // views beneath the overlay.
        return true
    }

    fun setVideoFirstIcon(bitmap: Bitmap) {
        // post defers the Glide load to the view's message queue instead of running it inside the
        // caller.
        post {
            Glide.with(context).load(bitmap).into(findViewById<ImageView>(R.id.video_icon))
        }
    }

    fun setVideoFirstIcon(path: String) {
        post {
            Glide.with(context).load(path).into(findViewById<ImageView>(R.id.video_icon))
        }
    }

    /**
     * Runs during construction, so the layout, listeners and fade-in all exist before setData
     * supplies any video.
     */
    init {
        init()
        doAnimation(this)
    }

    /**
     * 渐显动画
     */
    fun doAnimation(viewGroup: View) {
        // Alpha goes 0 → 0.5 → 1 over 1500 ms, with the middle keyframe halfway through the
        // animation.
        ObjectAnimator.ofFloat(
            viewGroup,
            "alpha",
            0.0f,
            0.5f,
            1.0f
        ).also {
            it.duration = 1500
            it.start()
        }
    }

    fun setData(data: PushSucceedData, unBindView: () -> Unit) {
        mVideoBean = data.videoBean
        mUnBindListener = unBindView
        // The cover loads only when the whole chain down to coverImgPath is non-null.
        data.videoBean?.coverImg?.coverImgPath?.also {
            setVideoFirstIcon(it)
        }
        LogUtils.d(TAG, "data.videoBean.id " + data.videoBean.id)
        // Sends one view report per setData call, converting the video id to Int.
        pushLog(
            "windowView",
            "speedApp-mine",
            "speedApp_viewPopup_guideUsersToShare_pubishVideo",
            data.videoBean.id.toInt()
        )
    }
}
