package com.cytelix.piaoquanvideoplus.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.activity.user.UserMainPageActivity
import com.cytelix.piaoquanvideoplus.adapter.PlayPayload
import com.cytelix.piaoquanvideoplus.adapter.VideoPageEntity
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.VideoActionReportService
import com.cytelix.piaoquanvideoplus.common.VideoUnInterestEvent
import com.cytelix.piaoquanvideoplus.common.follow
import com.cytelix.piaoquanvideoplus.common.rxManager
import com.cytelix.piaoquanvideoplus.common.videoActionReport
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.EmptyResponseSubscriber
import com.cytelix.piaoquanvideoplus.player.CommonPlayer
import com.cytelix.piaoquanvideoplus.player.ExpandOrientationUtils
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import org.greenrobot.eventbus.EventBus

/**
 * One page of a vertical video list: plays the page's current video (entity.listVideos at
 * currentPosition) with its title and author, moves on to the page's next video, and offers
 * "not interested", which tells the backend and drops the video from the feed. The author opens
 * the author's page; "关注" follows or unfollows the author. A started and a finished play are reported.
 */
class VideoListPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    @get:JvmName("currentPlayerValue")
    val currentPlayer = CommonPlayer(context)
    private val titleText: TextView
    private val authorText: TextView
    private val followText: TextView
    private val guideText = TextView(context)
    private var entity: VideoPageEntity? = null
    private var horizonSelectedListener: HorizonSelectedListener? = null

    init {
        addView(currentPlayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val info = LinearLayout(context)
        info.orientation = LinearLayout.VERTICAL
        val pad = (12 * resources.displayMetrics.density).toInt()
        info.setPadding(pad, pad, pad, pad)
        fun text(size: Float, color: Int) = TextView(context).apply {
            textSize = size
            setTextColor(color)
            info.addView(this, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        titleText = text(16f, Color.WHITE)
        authorText = text(13f, Color.LTGRAY).apply {
            setOnClickListener { current()?.let { v -> v.user?.let { UserMainPageActivity.launchActivity(context, it.uid, v.id) } } }
        }
        followText = text(13f, Color.WHITE).apply {
            setOnClickListener {
                current()?.let { v -> v.user?.let { follow(context, it.uid, it.followed, v.belongPageSource, videoId = v.id) } }
            }
        }
        text(13f, Color.parseColor("#FF4C4C")).apply {
            text = "不感兴趣"
            setOnClickListener { unInterest() }
        }
        addView(info, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        guideText.text = "上滑查看更多视频"
        guideText.setTextColor(Color.WHITE)
        guideText.visibility = GONE
        // The full-screen button turns the screen; the activity then shows the video full screen. Not yet full screen,
        // the screen turns sideways (the shared turner may still hold a closed page's landscape).
        currentPlayer.fullscreenButton.setOnClickListener {
            val activity = CommonUtil.scanForActivity(context)
            if (activity != null && !GSYVideoManager.isFullState(activity)) ExpandOrientationUtils.getInstance().run { attach(activity, currentPlayer); setIsLand(0) }
            ExpandOrientationUtils.getInstance().resolveByClick()
        }
        currentPlayer.setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onPrepared(url: String?, vararg objects: Any?) {
                currentPlayer.videoBean.let { videoActionReport(it, "videoPlaySuccess") }
            }

            override fun onAutoComplete(url: String?, vararg objects: Any?) {
                currentPlayer.videoBean.let { VideoActionReportService.addReportTask(it.belongPageSource, "videoPlayEnd", it.id) }
            }
        })
        addView(guideText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun getCurrentPlayer() = currentPlayer

    fun setHorizonSelectedListener(listener: HorizonSelectedListener?) {
        horizonSelectedListener = listener
    }

    fun setPageData(entity: VideoPageEntity, position: Int) {
        this.entity = entity
        showCurrent()
    }

    private fun current(): VideoBean? = entity?.let { it.listVideos.getOrNull(Math.min(it.currentPosition, it.listVideos.size - 1)) }

    private fun showCurrent() {
        val video = current() ?: return
        currentPlayer.setUpVideo(video)
        titleText.text = video.title ?: ""
        refreshFollowStatus()
        guideText.visibility = if (video.showScrollGuideIcon) VISIBLE else GONE
    }

    fun refreshFollowStatus() {
        val user = current()?.user
        authorText.text = if (user == null) "" else "@" + (user.nickName ?: "") + if (user.followed) " · 已关注" else ""
        followText.text = if (user == null) "" else if (user.followed) "取消关注" else "关注"
    }

    fun hideVerticalScrollGuide() {
        guideText.visibility = GONE
    }

    /** Starts the current video and reports the play. */
    fun playCurrentFromPayload(payload: PlayPayload) {
        val video = current() ?: return
        currentPlayer.setUpVideo(video)
        CommonUtil.scanForActivity(context)?.let { ExpandOrientationUtils.getInstance().attach(it, currentPlayer) }
        currentPlayer.startPlayLogic()
        video.hasPlayed = true
        rxManager.add(RequestService.getInstance().videoPlayReport(video.id, video.belongPageSource, payload.autoType.toInt(), payload.triggerType,
            video.recommendId, video.recommendLogVO, video.abInfoData, video.pageCategoryId).subscribe(EmptyResponseSubscriber()))
    }

    fun resumeCurrentFromPayload() {
        currentPlayer.resumePlay()
    }

    fun cancel() {
        currentPlayer.release()
    }

    fun getItemByPosition(position: Int): VideoBean? = entity?.listVideos?.getOrNull(position)

    /** Puts a related video right after the current one unless the page already has it. */
    fun addRecommendVideo(itemPosition: Int, videoBean: VideoBean) {
        val list = entity?.listVideos ?: return
        if (list.any { it.id == videoBean.id }) return
        list.add(Math.min(itemPosition, list.size), videoBean)
    }

    fun tapedRecommendVideo(itemPosition: Int, videoBean: VideoBean) {
        val list = entity?.listVideos ?: return
        list.add(Math.min(itemPosition, list.size), videoBean)
    }

    fun tapedNewRecommendVideo(itemPosition: Int, videoBean: VideoBean) {
        val list = entity?.listVideos ?: return
        if (itemPosition < list.size) list[itemPosition] = videoBean
    }

    /** Shows and plays the page's next video, if it has one. */
    fun scroll2NextVideo(autoType: Long) {
        val page = entity ?: return
        if (page.currentPosition + 1 >= page.listVideos.size) return
        page.currentPosition++
        showCurrent()
        horizonSelectedListener?.onSelected()
        playCurrentFromPayload(PlayPayload(autoType, "autoSlideHorizon"))
    }

    private fun unInterest() {
        val video = current() ?: return
        rxManager.add(RequestService.getInstance().unInterestVideo(video.id, video.belongPageSource).subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(t: String?) {
                EventBus.getDefault().post(VideoUnInterestEvent())
                ToastUtil.showToast("将减少此类视频推荐")
            }

            override fun responseOnError(message: String?) {
                ToastUtil.showToast(message)
            }
        }))
    }
}
