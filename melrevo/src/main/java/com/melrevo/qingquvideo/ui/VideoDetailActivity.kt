/*
 * Shows one video's detail page: a player at the top, the uploader's info, counters for favorites
 * and shares, and a two-column grid of that uploader's other videos with paged loading. The page
 * is filled either at once from a VideoBean passed in the intent or after an asynchronous fetch by
 * id; both paths end in setPageWithVideoBean, which runs initPlayer and then initView and sets
 * pageHasInit. Lifecycle callbacks, app bar scrolling and the back key start, pause, resume and
 * release playback through GSYVideoManager and SwitchUtil. EventBus events from elsewhere in the
 * app update the shared mVideoBean and redraw the page through setViewNormal.
 */
package com.melrevo.qingquvideo.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.melrevo.base.util.Utils
import com.melrevo.player.CommonVideoPlayer
import com.melrevo.player.ExpandOrientationUtils
import com.melrevo.player.PlayConfigurations
import com.melrevo.player.util.SwitchUtil
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.base.BaseActivity
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.common.reportVideoView
import com.melrevo.qingquvideo.common.videoActionReport
import com.melrevo.qingquvideo.common.addVideoPlayRecord
import com.melrevo.qingquvideo.common.videoReplayPlayReport
import com.melrevo.qingquvideo.common.unFollowUser
import com.melrevo.qingquvideo.common.followUser
import com.melrevo.qingquvideo.common.unFavoriteVideo
import com.melrevo.qingquvideo.common.favoriteVideo
import com.melrevo.qingquvideo.common.videoMoreOption
import com.melrevo.qingquvideo.common.shareVideo2Moment
import com.melrevo.qingquvideo.common.shareVideo2Wechat
import com.melrevo.qingquvideo.common.checkLogin
import com.melrevo.qingquvideo.common.getCurrentUser
import com.melrevo.qingquvideo.event.VideoDeleteEvent
import com.melrevo.qingquvideo.event.VideoUpdateEvent
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.event.user.VideoShareMomentsEvent
import com.melrevo.qingquvideo.event.user.VideoShareWechatEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.main.home.adapter.StaggeredGridBorderDecoration
import com.melrevo.qingquvideo.ui.main.home.adapter.UserVideoListGridAdapter
import com.melrevo.qingquvideo.util.loadMoreEndAuto
import com.melrevo.qingquvideo.util.ToastUtil
import com.melrevo.qingquvideo.view.FollowButton

import imageloader.libin.com.images.loader.ImageLoader

import me.codeboy.android.aligntextview.AlignTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VideoDetailActivity : BaseActivity(), BaseQuickAdapter.RequestLoadMoreListener {
    companion object {
        /**
         * Opens the page with a complete VideoBean, so onCreate can build the page at once without
         * a network request.
         */
        fun launchActivity(context: Context, videoBean: VideoBean, pageSource: String? = "pqvideoApp-videoDetail") {
            val intent = Intent(context, VideoDetailActivity::class.java)
            intent.putExtra("videoBean", videoBean)
            intent.putExtra("pageSource", convertPageSource2Detail(pageSource))
            context.startActivity(intent)
        }

        /**
         * Opens the page from ids only, and the page fetches the VideoBean itself. newTaskFlag
         * matters when context is not an Activity, because Android requires FLAG_ACTIVITY_NEW_TASK
         * to start an activity from such a context. Assigning flags replaces any flags already on
         * the intent.
         */
        fun launchActivity(context: Context, videoId: Int, userId: Int, pageSource: String? = "pqvideoApp-videoDetail", newTaskFlag: Boolean = false) {
            val intent = Intent(context, VideoDetailActivity::class.java)
            intent.putExtra("videoId", videoId)
            intent.putExtra("userId", userId)
            intent.putExtra("pageSource", convertPageSource2Detail(pageSource))
            if (newTaskFlag) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }

        /**
         * Rewrites the caller's page source into a detail-page source. For example,
         * "pqvideoApp-home" has no "pqvideoApp-videoDetail_" prefix, so the text after the last
         * "-" is kept, giving "pqvideoApp-videoDetail_home". Passing that again gives
         * "pqvideoApp-videoDetail_home_other", and a third pass leaves it unchanged.
         */
        private fun convertPageSource2Detail(pageSource: String?): String {
            if (pageSource.isNullOrBlank()) {
                return "pqvideoApp-videoDetail"
            } else {
                // The default "pqvideoApp-videoDetail" has no underscore, so it becomes
                // "pqvideoApp-videoDetail_videoDetail". A source with no "-" is kept whole,
                // because lastIndexOf returns -1 and the substring then starts at 0.
                if (!pageSource.contains("pqvideoApp-videoDetail_")) {
                    return "pqvideoApp-videoDetail_${pageSource.substring(pageSource.lastIndexOf("-") + 1, pageSource.length)}"
                }

                return if (!pageSource.contains("_other")) {
                    "${pageSource}_other"
                } else {
                    pageSource
                }
            }
        }
    }

    /**
     * Set only once setPageWithVideoBean has run. Until then the lateinit mVideoBean and
     * mOrientationUtils may be unset, so every handler that touches them checks this flag first.
     */
    private var pageHasInit: Boolean = false
    override fun isLightStatusBarText(): Boolean {
        return false
    }
    private lateinit var mVideoBean: VideoBean
    /**
     * Set when the back key starts leaving the page, so onPause skips GSYVideoManager.onPause on
     * players that were just released.
     */
    private var mIsExiting: Boolean = false
    /**
     * True after the user taps stop and false after a resume tap. While true, onResume and the app
     * bar scroll handler do not restart playback on their own.
     */
    private var mIsUserStopPlay: Boolean = false
    /**
     * True between onResume and onPause. Automatic play and resume in the scroll handler and in
     * setPageWithVideoBean need it to be true.
     */
    private var mIsActivityShow: Boolean = false
    /**
     * Player height returned by setVideoSize. The app bar handler compares the scroll offset with
     * it to tell whether the player has scrolled out of view.
     */
    private var mVideoHeight: Int = 0
    private lateinit var mOrientationUtils: ExpandOrientationUtils


    private lateinit var mVideoListAdapter: BaseQuickAdapter<VideoBean, BaseViewHolder>
    /**
     * Backing list for the grid adapter; rows are added through mVideoListAdapter.addData.
     */
    private val mVideoData = ArrayList<VideoBean>()
    private lateinit var mLayoutManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        mPageSource = intent.getStringExtra("pageSource")
        Log.e("detail", "pageSource = $mPageSource")
        if (intent.hasExtra("videoBean")) {
            mVideoBean = intent.getParcelableExtra("videoBean")
            setPageWithVideoBean(mVideoBean)
        } else {
            // A missing videoId reads as -1, and 0 or less is treated as no video: a toast is
            // shown and the activity finishes. A missing userId is passed on as -1.
            if (intent.hasExtra("videoId") && intent.getIntExtra("videoId", -1) > 0) {
                mRxManager.add(RequestService.getInstance().getVideoBeanById(
                        intent.getIntExtra("videoId", -1),
                        intent.getIntExtra("userId", -1))
                        .subscribe(object : BaseResponseSubscriber<VideoBean>() {
                            override fun responseOnNext(t: VideoBean) {
                                setPageWithVideoBean(t)
                            }

                            // If the fetch fails, only a toast is shown; the activity stays open
                            // with pageHasInit false.
                            override fun responseOnError(message: String?) {
                                super.responseOnError(message)
                                Toast.makeText(this@VideoDetailActivity, "${message}", Toast.LENGTH_SHORT).show()
                            }
                        }))
            } else {
                Toast.makeText(this, "无法获取视频信息", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Must run before any other code touches mVideoBean or mOrientationUtils. initPlayer goes
     * first because initView's scroll listener and avatar handler use mOrientationUtils and
     * mVideoHeight.
     */
    private fun setPageWithVideoBean(videoBean: VideoBean) {
        mVideoBean = videoBean
        findViewById<FrameLayout>(R.id.empty_video_layout).visibility = View.GONE
        initPlayer()
        initView()
        pageHasInit = true
        reportVideoView(mVideoBean.id, mPageSource)
        // On the fetch path the response can arrive after the first onResume, which skipped
        // playback because pageHasInit was still false. Playback is therefore tried here. On the
        // VideoBean path this call happens inside onCreate, before onResume, so mIsActivityShow is
        // still false and onResume does the playing.
        if (intent.hasExtra("videoId") && mIsActivityShow) {
            try2PlayVideo()
        }
    }

    private var mPageSource: String = "pqvideoApp-videoDetail"

    /**
     * Configures the player view: button visibility and handlers, size, cover, play options,
     * callbacks, rotation helper, and takeover of any player state held in SwitchUtil.
     * mOrientationUtils is created here and starts disabled.
     */
    private fun initPlayer() {
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).backButton.visibility = View.GONE
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).fullscreenButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The rotation helper is told about the click before the player switches to its
                // full-screen window.
                mOrientationUtils.resolveByClick()
                findViewById<CommonVideoPlayer>(R.id.video_detail_player).startWindowFullscreen(this@VideoDetailActivity, true, true)
            }
        })
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).titleTextView.visibility = View.GONE
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).pageBackButton.visibility = View.VISIBLE
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).pageBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })

        findViewById<CommonVideoPlayer>(R.id.video_detail_player).shareCoverBackButton.visibility = View.VISIBLE
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).shareCoverBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onBackPressed()
            }
        })
        // Only the second element of the returned size array is kept, as the player height used by
        // the app bar scroll handler.
        mVideoHeight = findViewById<CommonVideoPlayer>(R.id.video_detail_player).setVideoSize(mVideoBean.realWidth, mVideoBean.realHeight)[1]

        findViewById<CommonVideoPlayer>(R.id.video_detail_player).loadCoverImage(mVideoBean.coverImg?.coverImgPath,
                0,
                mVideoBean.title,
                mVideoBean.playCount,
                mVideoBean.totalTime * 1000)
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).setProgressBar(findViewById(R.id.video_detail_progress), findViewById(R.id.video_detail_outside_progress_container))
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).coverImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Tapping the cover starts from the saved playingPosition, so playback resumes
                // where it last stopped.
                findViewById<CommonVideoPlayer>(R.id.video_detail_player).startPlay(mVideoBean.playingPosition)
            }

        })

        findViewById<CommonVideoPlayer>(R.id.video_detail_player).setExtraListener(object : CommonVideoPlayer.ExtraListener {
            override fun startPlay() {
            }

            override fun stopPlayByRelease(currentPlayingPosition: Int) {
                // Stores the position on the shared bean so a later start, including one in a new
                // page given this bean, can resume from there.
                mVideoBean.playingPosition = findViewById<CommonVideoPlayer>(R.id.video_detail_player).currentPositionWhenPlaying
            }

        })

        val videoAllCallBack = object : GSYSampleCallBack() {
            override fun onClickStartThumb(url: String?, vararg objects: Any?) {
                super.onClickStartThumb(url, *objects)
                // Records a play each time the user starts the video from its thumbnail.
                addVideoPlayRecord(mVideoBean.id, mPageSource)
            }

            override fun onPrepared(url: String?, vararg objects: Any?) {
                //开始播放了才能旋转和全屏
                mOrientationUtils.isEnable = true
                videoActionReport(mVideoBean.id, mPageSource, "videoPlaySuccess")
            }

            // Resets the saved position so the next start begins at 0. Rotation is switched off
            // again unless the player is still full screen.
            override fun onAutoComplete(url: String?, vararg objects: Any?) {
                super.onAutoComplete(url, *objects)
                mVideoBean.playingPosition = 0
                if (!findViewById<CommonVideoPlayer>(R.id.video_detail_player).isIfCurrentIsFullscreen) {
                    mOrientationUtils.isEnable = false
                }
            }

            // After leaving full screen the helper returns to portrait, and rotation stays enabled
            // only while the video is still playing.
            override fun onQuitFullscreen(url: String?, vararg objects: Any?) {
                super.onQuitFullscreen(url, *objects)
                mOrientationUtils.backToProtVideo()
                if (!findViewById<CommonVideoPlayer>(R.id.video_detail_player).isInPlayingState) {
                    mOrientationUtils.isEnable = false
                }
            }

            // Saving the position here lets try2PlayVideo and the cover tap resume at the same
            // point later.
            override fun onClickStop(url: String?, vararg objects: Any?) {
                super.onClickStop(url, *objects)
                mVideoBean.playingPosition = findViewById<CommonVideoPlayer>(R.id.video_detail_player).currentPositionWhenPlaying
                mIsUserStopPlay = true
            }

            override fun onClickResume(url: String?, vararg objects: Any?) {
                super.onClickResume(url, *objects)
                mIsUserStopPlay = false
            }

            override fun onClickResumeFullscreen(url: String?, vararg objects: Any?) {
                super.onClickResumeFullscreen(url, *objects)
                mIsUserStopPlay = false
            }

            override fun onClickStopFullscreen(url: String?, vararg objects: Any?) {
                super.onClickStopFullscreen(url, *objects)
                mIsUserStopPlay = true
            }
        }

        val progressListener = object : GSYVideoProgressListener {
            // Reports thresholds once per VideoBean, because each flag is set before its report is
            // sent. For example, at 9500 ms of a 30000 ms video currentSecond is 9, so there is no
            // semi-real report yet. The ratio is 0.317, which is above 0.3, so the real-play
            // report fires first.
            override fun onProgress(progress: Int, secProgress: Int, currentPosition: Int, duration: Int) {
                val currentSecond = currentPosition / 1000
                if (currentSecond >= 10 && !mVideoBean.hasReportSemiRealPlay) {
                    mVideoBean.hasReportSemiRealPlay = true
                    videoActionReport(mVideoBean.id, mPageSource, "videoSemiRealPlay")
                }
                if (!mVideoBean.hasReportRealPlay &&
                        (currentSecond > 20 || (currentPosition > 0 && currentPosition.toFloat() / duration > 0.3))) {
                    Debuger.printfError("app-report", "real play ${mVideoBean.id}")
                    mVideoBean.hasReportRealPlay = true
                    videoReplayPlayReport(mVideoBean.id, mPageSource)
                }
            }
        }

        val gsyVideoOption = GSYVideoOptionBuilder()
        // Auto full screen with size is turned on only for portrait videos, where realHeight is
        // greater than realWidth.
        gsyVideoOption.setIsTouchWiget(true)
                .setUrl(mVideoBean.videoPath)
                .setSetUpLazy(false)
                .setVideoTitle(mVideoBean.title)
                .setCacheWithPlay(false)
                .setRotateViewAuto(true)
                .setLockLand(true)
                .setRotateWithSystem(false)
                .setShowFullAnimation(false)
                .setLockLand(false)
                .setAutoFullWithSize(mVideoBean.realHeight > mVideoBean.realWidth)
                .setNeedLockFull(true)
                .setGSYVideoProgressListener(progressListener)
                .setVideoAllCallBack(videoAllCallBack)
                .build(findViewById<CommonVideoPlayer>(R.id.video_detail_player))

        // Rotation is disabled until onPrepared or the SwitchUtil takeover below turns it on.
        mOrientationUtils = ExpandOrientationUtils(this, findViewById(R.id.video_detail_player))
        mOrientationUtils.isEnable = false
        // When SwitchUtil holds a video, its state is cloned into this player. If that video is
        // playing, the surface is attached and rotation is enabled at once. The callback and
        // progress listener are then applied again after the clone.
        if (SwitchUtil.sSwitchVideo != null) {
            SwitchUtil.clonePlayState(findViewById(R.id.video_detail_player))
            if (SwitchUtil.sSwitchVideo.isInPlayingState) {
                findViewById<CommonVideoPlayer>(R.id.video_detail_player).setSurfaceToPlay()
                mOrientationUtils.isEnable = true
            }
            findViewById<CommonVideoPlayer>(R.id.video_detail_player).setVideoAllCallBack(videoAllCallBack)
            findViewById<CommonVideoPlayer>(R.id.video_detail_player).setGSYVideoProgressListener(progressListener)
        }
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).setExtraListener(object : CommonVideoPlayer.ExtraListener {
            override fun startPlay() {

            }

            // This listener is the last one set in initPlayer. It stores the position it is handed
            // rather than reading the player.
            override fun stopPlayByRelease(currentPlayingPosition: Int) {
                mVideoBean.playingPosition = currentPlayingPosition
            }
        })
    }

    /**
     * With no title, the title view is hidden and the summary gets an 11 dp top margin so it does
     * not sit against the player. onVideoUpdateEvent calls this again after a rename.
     */
    private fun setVideoTitle() {
        val fullVideoName = mVideoBean.title
        if (fullVideoName.isNullOrEmpty()) {
            findViewById<AlignTextView>(R.id.video_detail_title_text).visibility = View.GONE
            val lp = findViewById<TextView>(R.id.video_detail_summary).layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = CommonUtil.dip2px(this, 11F)
            findViewById<TextView>(R.id.video_detail_summary).layoutParams = lp
        } else {
            findViewById<AlignTextView>(R.id.video_detail_title_text).visibility = View.VISIBLE
            findViewById<AlignTextView>(R.id.video_detail_title_text).text = mVideoBean.title
        }

    }

    /**
     * Builds everything below the player: the grid, uploader info, first page of other videos, app
     * bar scroll handling, counters and action buttons. The exitWithAnimation extra defaults to
     * false here, overriding the field's initial true.
     */
    private fun initView() {
        mExitWithAnimation = intent.getBooleanExtra("exitWithAnimation", false)
        mVideoListAdapter = UserVideoListGridAdapter(R.layout.layout_item_user_video_grid, mVideoData, this)
        mLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.video_detail_list).addItemDecoration(StaggeredGridBorderDecoration(CommonUtil.dip2px(this, 6F)))
        findViewById<RecyclerView>(R.id.video_detail_list).adapter = mVideoListAdapter
        findViewById<RecyclerView>(R.id.video_detail_list).layoutManager = mLayoutManager
        ImageLoader.with(this@VideoDetailActivity).asCircle().url(mVideoBean.user?.avatarUrl).into(findViewById<ImageView>(R.id.video_detail_avatar))
        findViewById<TextView>(R.id.video_detail_nick).text = mVideoBean.user?.nickName
        // Before opening the uploader's page, all playback is released and the player is
        // completed. Rotation is switched off 100 ms later, which is after the completion has been
        // posted.
        findViewById<ImageView>(R.id.video_detail_avatar).setOnClickListener {
            if (SwitchUtil.sSwitchVideo != null) {
                SwitchUtil.sSwitchVideo!!.gsyVideoManager.setListener(SwitchUtil.sSwitchVideo as GSYMediaPlayerListener)
                SwitchUtil.release()
            }
            GSYVideoManager.releaseAllVideos()
            (findViewById<CommonVideoPlayer>(R.id.video_detail_player)).onCompletion()
            (findViewById<CommonVideoPlayer>(R.id.video_detail_player)).postDelayed(object : Runnable {
                override fun run() {
                    mOrientationUtils.isEnable = false
                }
            }, 100)

            UserMainPageActivity.launchActivity(this@VideoDetailActivity, mVideoBean.user?.uid ?: -1)
        }


        setVideoTitle()
        findViewById<TextView>(R.id.video_detail_summary).text = "${Utils.formatCount(mVideoBean.playCount)}次观看 · ${mVideoBean.gmtCreateDescr}"
        if (mVideoBean.user == null) {
            Toast.makeText(this, "视频用户信息为空！", Toast.LENGTH_SHORT).show()
        }
        mVideoBean.user?.let {
            // The count subtracts one for the video already on screen; for example, a user with 5
            // videos gives "(4)".
            findViewById<TextView>(R.id.video_detail_other_videos_desc).text = "Ta的其他视频(${it.videos - 1})"
            // Loads the first page, mPageNum 1, excluding this video's id. Any non-null list, even
            // an empty one, moves mPageNum on and shows the section. onLoadMoreRequested then
            // continues from page 2.
            mRxManager.add(RequestService.getInstance().getUserHotVideos(
                    mPageSize,
                    mPageNum,
                    it.uid,
                    mVideoBean.id,
                    2)
                    .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                        override fun responseOnNext(videos: List<VideoBean>?) {
                            if (videos != null) {
                                mPageNum++
                                mVideoListAdapter.addData(videos.toMutableList())
                                findViewById<LinearLayout>(R.id.video_detail_other_videos_layout).visibility = View.VISIBLE
                            }
                        }

                        override fun responseOnError(message: String?) {
                            super.responseOnError(message)
                            ToastUtil.showToast(message)
                        }
                    }))
        }

        // Tapping a grid item releases playback, opens a new detail page and finishes this one.
        // The current source is passed on, so "pqvideoApp-videoDetail_home" becomes
        // "pqvideoApp-videoDetail_home_other" in the new page.
        mVideoListAdapter.setOnItemClickListener { adapter, view, position ->
            val videoBean = adapter.getItem(position)
            releaseWhenEnterNewDetail()
            launchActivity(this@VideoDetailActivity, videoBean as VideoBean, mPageSource)
            finish()
        }

        mVideoListAdapter.setOnLoadMoreListener(this, findViewById(R.id.video_detail_list))

        // verticalOffset is negative while collapsing, so its absolute value is compared with the
        // player height. For example, with mVideoHeight 600, an offset of -650 counts as scrolled
        // out of view and -300 as visible.
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                val curVerticalOffset = Math.abs(verticalOffset)
                if (curVerticalOffset > mVideoHeight) {
                    if (mOrientationUtils.isEnable) {
                        mOrientationUtils.isEnable = false
                    }
                    // performClickStartIcon is called here only while playing and in the visible
                    // branch only while not playing, so it acts as a toggle. Playback pauses
                    // off-screen and resumes on return, unless the user stopped it or the page is
                    // in the background.
                    if (!mIsUserStopPlay &&
                            mIsActivityShow &&
                            GSYVideoManager.instance().isPlaying) {
                        findViewById<CommonVideoPlayer>(R.id.video_detail_player).performClickStartIcon()
                    }
                } else {
                    if (!mOrientationUtils.isEnable && GSYVideoManager.instance().isPlaying) {
                        mOrientationUtils.isEnable = true
                    }
                    if (!mIsUserStopPlay &&
                            mIsActivityShow &&
                            !GSYVideoManager.instance().isPlaying) {
                        findViewById<CommonVideoPlayer>(R.id.video_detail_player).performClickStartIcon()
                    }
                }
            }
        })


        setViewNormal()

        // Only sends the follow or unfollow request after checkLogin passes. The button's look is
        // updated later by onUserFollowEvent.
        findViewById<FollowButton>(R.id.video_detail_follow).setOnClickListener {
            if (checkLogin(this)) {
                mVideoBean.user?.let {
                    if (it.followed) {
                        unFollowUser(it.uid)
                    } else {
                        followUser(it.uid)
                    }
                }
            }
        }

        // The icon and counter are not changed here; onFaoviteVideoEvent updates them when the
        // result event arrives.
        findViewById<ImageView>(R.id.video_detail_favorite_icon).setOnClickListener {
            if (checkLogin(this)) {
                if (mVideoBean.favorited) {
                    unFavoriteVideo(mVideoBean.id, mVideoBean)
                } else {
                    favoriteVideo(this, mVideoBean.id, mVideoBean, mPageSource)
                }
            }
        }

        findViewById<ImageView>(R.id.video_detail_share_icon).setOnClickListener {
            videoMoreOption(this, mVideoBean, "pqvideoApp-videoDetail")
        }
        findViewById<ImageView>(R.id.video_detail_moments_share_icon).setOnClickListener {
            shareVideo2Moment(mVideoBean, this@VideoDetailActivity, mPageSource)
        }
        findViewById<ImageView>(R.id.video_detail_wechat_share_icon).setOnClickListener {
            shareVideo2Wechat(mVideoBean, this@VideoDetailActivity, mPageSource)
        }
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).coverShareWechatView.setOnClickListener {
            shareVideo2Wechat(mVideoBean, this@VideoDetailActivity, mPageSource)
        }
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).coverShareMomentView.setOnClickListener {
            shareVideo2Moment(mVideoBean, this@VideoDetailActivity, mPageSource)
        }
    }

    /**
     * Frees all playback before leaving for another detail page or going back. When SwitchUtil
     * holds a video, its manager listener is reset, the last listener is completed, and SwitchUtil
     * is released. Finally the player is told not to release its surface.
     */
    fun releaseWhenEnterNewDetail() {
        if (SwitchUtil.sSwitchVideo != null) {
            SwitchUtil.sSwitchVideo!!.gsyVideoManager.setListener(SwitchUtil.sSwitchVideo as GSYMediaPlayerListener)
            if (GSYVideoManager.instance().lastListener() != null) {
                GSYVideoManager.instance().lastListener().onCompletion()
            }
            GSYVideoManager.releaseAllVideos()
            SwitchUtil.release()
        }
        GSYVideoManager.releaseAllVideos()
        findViewById<CommonVideoPlayer>(R.id.video_detail_player).setNeedReleaseSurface(false)
    }

    /**
     * Redraws the follow and favorite state and the three counters from mVideoBean. Every event
     * handler calls it after changing the bean.
     */
    private fun setViewNormal() {
        mVideoBean.user?.let {
            val curUser = getCurrentUser()
            if (curUser != null &&
                    curUser.uid == it.uid) {
                // The follow button is hidden when the current user is the uploader. Nothing in
                // this method makes it visible again.
                findViewById<FollowButton>(R.id.video_detail_follow).visibility = View.GONE
            }

            findViewById<FollowButton>(R.id.video_detail_follow).setFollowStatus(it.followed)
        }


        if (mVideoBean.favorited) {
            findViewById<ImageView>(R.id.video_detail_favorite_icon).setImageResource(R.mipmap.icon_video_collect)
        } else {
            findViewById<ImageView>(R.id.video_detail_favorite_icon).setImageResource(R.mipmap.icon_video_collect_n)
        }
        findViewById<TextView>(R.id.video_detail_wechat_favorite_count).text = Utils.formatCount(mVideoBean.favoriteds)
        findViewById<TextView>(R.id.video_detail_moments_share_count).text = Utils.formatCount(mVideoBean.shareCount)
        findViewById<TextView>(R.id.video_detail_wechat_share_count).text = Utils.formatCount(mVideoBean.shareCountFriend)
    }


    //加载更多
    override fun onLoadMoreRequested() {
        // Requests the page mPageNum with the same filters as the first load, using uid 0 when the
        // video has no user. The page number moves on only when rows arrive. An empty result ends
        // loading, and an error calls loadMoreFail, leaving mPageNum unchanged.
        mRxManager.add(RequestService.getInstance().getUserHotVideos(
                mPageSize,
                mPageNum,
                mVideoBean.user?.uid ?: 0,
                mVideoBean.id,
                2)
                .subscribe(object : BaseResponseSubscriber<List<VideoBean>>() {
                    override fun responseOnNext(videos: List<VideoBean>?) {
                        if (Utils.listNotEmpty(videos)) {
                            mVideoListAdapter.addData(videos!!.toMutableList())
                            mPageNum++
                            mVideoListAdapter.loadMoreComplete()
                        } else {
                            loadMoreEndAuto(mVideoListAdapter)
                        }
                    }

                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        Toast.makeText(this@VideoDetailActivity, "${message}", Toast.LENGTH_SHORT).show()
                        mVideoListAdapter.loadMoreFail()
                    }
                }))
    }

    private var mExitWithAnimation = true
    /**
     * Before the page is built, the plain back action runs. Otherwise the helper first returns to
     * portrait, and if the player was in its full-screen window that exit consumes the key. Only a
     * second press releases playback and leaves.
     */
    override fun onBackPressed() {
        if (pageHasInit) {
            mOrientationUtils.backToProtVideo()
            if (GSYVideoManager.backFromWindowFull(this)) {
                return
            }
            mIsExiting = true
            releaseWhenEnterNewDetail()
            if (mExitWithAnimation) {
                super.onBackPressed()
            } else {
                finish()
            }
        } else {
            super.onBackPressed()
        }


    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_detail
    }

    /**
     * Pauses shared playback when leaving the foreground. The step is skipped while exiting
     * because releaseWhenEnterNewDetail has already released the players.
     */
    override fun onPause() {
        if (!mIsExiting) {
            GSYVideoManager.onPause()
        }
        super.onPause()
        mIsActivityShow = false
    }

    private var mIsFirstResume: Boolean = true
    /**
     * The first resume tries to start playback if the page is built. Later resumes continue the
     * paused video unless the user had stopped it.
     */
    override fun onResume() {
        super.onResume()
        mIsActivityShow = true
        if (mIsFirstResume) {
            mIsFirstResume = false
            if (pageHasInit) {
                try2PlayVideo()
            }
        } else {
            if (!mIsUserStopPlay && pageHasInit) {
                GSYVideoManager.onResume(false)
            }
        }
    }

    /**
     * Plays only on Wi-Fi or when PlayConfigurations allows mobile data, and only if the player is
     * not already playing. It starts from the saved playingPosition.
     */
    private fun try2PlayVideo() {
        Log.e("try2PlayVideo", "try2PlayVideo")
        if (CommonUtil.isWifiConnected(this) ||
                PlayConfigurations.isAllow4G()) {
            if (!findViewById<CommonVideoPlayer>(R.id.video_detail_player).isInPlayingState) {
                findViewById<CommonVideoPlayer>(R.id.video_detail_player).startPlay(mVideoBean.playingPosition)
            }
        }
    }

    /**
     * Next page to request. It starts at 1 and is advanced after each successful load.
     */
    private var mPageNum = 1
    private var mPageSize = 20
    /**
     * The new configuration is passed to the player only while it is in a playing state.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Debuger.printfError("onConfigurationChanged, orientation = ${newConfig.orientation}, mOrientation isLand = ${mOrientationUtils.isLand}")
        if (findViewById<CommonVideoPlayer>(R.id.video_detail_player).isInPlayingState) {
            findViewById<CommonVideoPlayer>(R.id.video_detail_player).onConfigurationChanged(this, newConfig, mOrientationUtils, true, true)
        }
    }

    /**
     * mOrientationUtils is lateinit and set only in initPlayer, so its listener is released only
     * when pageHasInit shows it exists.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        SwitchUtil.release()
        if (pageHasInit) {
            mOrientationUtils.releaseListener()
        }
    }

    @Subscribe
    fun onFaoviteVideoEvent(favoriteEvent: VideoFavoriteEvent) {
        val videoId = favoriteEvent.videoId
        if (pageHasInit && mVideoBean.id == videoId) {
            mVideoBean.favorited = (favoriteEvent.type == 1)
            mVideoBean.favoriteds += if (favoriteEvent.type == 1) 1 else -1
            setViewNormal()
        }
    }

    @Subscribe
    fun onVideoShareWechatEvent(videoShareWechatEvent: VideoShareWechatEvent) {
        val videoId = videoShareWechatEvent.videoId
        if (pageHasInit && mVideoBean.id == videoId) {
            mVideoBean.shareCountFriend += 1
            setViewNormal()
        }
    }

    @Subscribe
    fun onVideoShareMomentsEvent(videoShareMomentsEvent: VideoShareMomentsEvent) {
        val videoId = videoShareMomentsEvent.videoId
        if (pageHasInit && mVideoBean.id == videoId) {
            mVideoBean.shareCount += 1
            setViewNormal()
        }
    }

    @Subscribe
    fun onUserFollowEvent(followUserEvent: FollowUserEvent) {
        if (pageHasInit) {
            val userId = followUserEvent.userId
            mVideoBean.user?.let {
                if (it.uid == userId) {
                    it.followed = followUserEvent.type == 1
                    setViewNormal()
                }
            }
        }
    }

    @Subscribe
    fun onVideoDeleteEvent(videoDeleteEvent: VideoDeleteEvent) {
        if (pageHasInit &&
                mVideoBean.id == videoDeleteEvent.videoBean.id) {
            GSYVideoManager.releaseAllVideos()
            finish()
        }
    }

    @Subscribe
    fun onVideoUpdateEvent(videoUpdateEvent: VideoUpdateEvent) {
        if (pageHasInit &&
                mVideoBean.id == videoUpdateEvent.videoId) {
            mVideoBean.title = videoUpdateEvent.title
            mVideoBean.coverImg?.coverImgPath = videoUpdateEvent.coverPath
            setVideoTitle()
            findViewById<CommonVideoPlayer>(R.id.video_detail_player).loadCoverImage(
                    mVideoBean.coverImg?.coverImgPath,
                    0,
                    mVideoBean.title,
                    mVideoBean.playCount,
                    mVideoBean.totalTime * 1000)
        }
    }

}
