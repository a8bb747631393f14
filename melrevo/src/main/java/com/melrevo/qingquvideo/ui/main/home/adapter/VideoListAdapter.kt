/*
 * Binds a mixed list of time dividers, section titles with counts, and inline video rows, picking
 * each row's layout from the item type registered in init. Video rows configure their player
 * through one shared option builder. They also get click handlers for sharing, profiles, following
 * and opening the detail screen. Playback callbacks write the resume position and report flags
 * back into the VideoBean, so that state outlives recycled views. A partial rebind with the
 * PAYLOAD string refreshes only the follow button and share counts.
 */
package com.melrevo.qingquvideo.ui.main.home.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.melrevo.base.util.PUtil
import com.melrevo.base.util.Utils
import com.melrevo.player.CommonVideoPlayer
import com.melrevo.player.util.SwitchUtil
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.bean.my_video_list_display_type
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoListTimeItem
import com.melrevo.qingquvideo.bean.VideoTitleEntity
import com.melrevo.qingquvideo.common.addVideoPlayRecord
import com.melrevo.qingquvideo.common.followUser
import com.melrevo.qingquvideo.common.shareVideo2Moment
import com.melrevo.qingquvideo.common.shareVideo2Wechat
import com.melrevo.qingquvideo.common.unFollowUser
import com.melrevo.qingquvideo.common.videoActionReport
import com.melrevo.qingquvideo.common.videoMoreOption
import com.melrevo.qingquvideo.common.videoReplayPlayReport
import com.melrevo.qingquvideo.common.checkLogin
import com.melrevo.qingquvideo.common.currentUser
import com.melrevo.qingquvideo.ui.MainActivity
import com.melrevo.qingquvideo.ui.UserMainPageActivity
import com.melrevo.qingquvideo.ui.UserVideoUpdateActivity
import com.melrevo.qingquvideo.ui.VideoDetailActivity
import com.melrevo.qingquvideo.util.adapter.BaseMultiItemExpandAdapter

import imageloader.libin.com.images.loader.ImageLoader

class VideoListAdapter(
        data: List<MultiItemEntity>,
        private val context: Context,
        private val pageSource: String = "pqvideoApp-undefined"
) : BaseMultiItemExpandAdapter<MultiItemEntity, BaseViewHolder>(data) {

    private val mScreenUseW = PUtil.getScreenW(context)
    /**
     * One builder is shared by every row; each covertVideo call overwrites the options in its
     * chain before build(player). Any option set elsewhere therefore carries over to later rows.
     */
    private val gsyVideoOptionBuilder = GSYVideoOptionBuilder()
    private val mCenterTextMaxWidth: Int

    init {

        mCenterTextMaxWidth = CommonUtil.dip2px(context, 43f)

        // convert dispatches on these same constants through helper.itemViewType, so every type
        // used in data needs a layout here.
        addItemType(VIDEO_LIST_ITEM_VIDEO, R.layout.layout_item_video)
        addItemType(VIDEO_LIST_ITEM_TIME, R.layout.layout_item_time_divider)
        addItemType(VIDEO_LIST_ITEM_TITLE, R.layout.layout_video_sort_title)
    }

    /**
     * Partial-update path. Only video rows with a non-empty payload list are rebound, and only the
     * first payload is read, which must be a String. Other row types receiving payloads are left
     * as they are.
     */
    override fun convert(helper: BaseViewHolder, item: MultiItemEntity, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty() && helper.itemViewType == VIDEO_LIST_ITEM_VIDEO) {
            when (payloads[0] as String) {
                PAYLOAD -> setVideoNormalView(helper, item as VideoBean)
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (helper.itemViewType) {
            VIDEO_LIST_ITEM_TIME -> {
                helper.setText(R.id.item_divider_text_text, (item as VideoListTimeItem).timeDesc)
            }
            VIDEO_LIST_ITEM_TITLE -> {
                item as VideoTitleEntity
                // For example, titleName "Hot" and count 12 render as "Hot(12)".
                helper.setText(R.id.video_sort_title_text, item.titleName + "(" + item.count + ")")
                // The icon follows the global display type: 1 shows the single-column icon, any
                // other value the two-column one.
                helper.setImageResource(R.id.video_sort_title_icon, if (my_video_list_display_type == 1) R.mipmap.icon_home_single else R.mipmap.icon_home_biserial)
                // Icon taps go to the adapter's child-click listener rather than being handled
                // here.
                helper.addOnClickListener(R.id.video_sort_title_icon)
            }
            VIDEO_LIST_ITEM_VIDEO -> {
                covertVideo(helper, item as VideoBean)
            }
        }
    }

    /**
     * Full bind of a video row: click handlers, player options and callbacks, then visibility
     * reset to the idle state. Every listener captures this item and helper, so rebinding a
     * recycled view replaces them.
     */
    private fun covertVideo(helper: BaseViewHolder, item: VideoBean) {
        val player = helper.getView<View>(R.id.video_item_player) as CommonVideoPlayer
        helper.getView<ImageView>(R.id.video_item_more).setOnClickListener {
            videoMoreOption(mContext, item, pageSource)
        }
        player.coverShareMomentView.setOnClickListener {
            item.shareVideo2Moment(mContext, pageSource)
        }
        player.coverShareWechatView.setOnClickListener {
            item.shareVideo2Wechat(mContext, pageSource)
        }
        helper.getView<LinearLayout>(R.id.video_item_share_moments)
                .setOnClickListener {
                    item.shareVideo2Moment(mContext, pageSource)
                }
        helper.getView<LinearLayout>(R.id.video_item_share_wechat_playing)
                .setOnClickListener {
                    item.shareVideo2Wechat(mContext, pageSource)
                }
        helper.getView<LinearLayout>(R.id.video_item_share_wechat)
                .setOnClickListener {
                    item.shareVideo2Wechat(mContext, pageSource)
                }

        player.setVideoSize(item.realWidth, item.realHeight)

        // totalTime is multiplied by 1000 before display; for example, 65 becomes 65000.
        player.loadCoverImage(item.coverImg?.coverImgPath, 0, item.title, item.playCount, item.totalTime * 1000)
        player.setProgressBar(helper.getView(R.id.progress), helper.getView(R.id.outside_progress_container))
        player.coverImage.setOnClickListener {
            // Resumes from item.playingPosition, which the stop, release and completion callbacks
            // keep current.
            player.startPlay(item.playingPosition)
        }
        helper.getView<RelativeLayout>(R.id.operation_layout).setOnClickListener {
            // Only these two host activity types get the flag cleared; other contexts are left
            // untouched.
            if (context is MainActivity) {
                context.pausePlayerWhenActivityPause = false
            } else if (context is UserVideoUpdateActivity) {
                context.pausePlayerWhenActivityPause = false
            }
            // The global player is released only when it belongs to another row. If it is this
            // row, playback is kept so its state can be saved and handed to the detail screen.
            if (GSYVideoManager.instance().playPosition != helper.adapterPosition) {
                GSYVideoManager.releaseAllVideos()
            }
            SwitchUtil.savePlayState(player)
            GSYVideoManager.instance().setLastListener(player)
            VideoDetailActivity.launchActivity(CommonUtil.scanForActivity(mContext), item, pageSource)
        }

        gsyVideoOptionBuilder
                .setIsTouchWiget(true)
                .setUrl(item.videoPath)
                .setSetUpLazy(true)
                .setVideoTitle(item.title)
                .setCacheWithPlay(false)
                .setRotateViewAuto(true)
                .setLockLand(true)
                .setPlayTag("play_tag")
                .setShowFullAnimation(false)
                .setAutoFullWithSize(item.realHeight > item.realWidth)
                .setNeedLockFull(true)
                .setShowPauseCover(true)
                .setPlayPosition(helper.adapterPosition)
                .setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
                    // Semi-real play after 10s; real play after 20s or 30% of the duration
                    if (currentPosition / 1000 >= 10 && !item.hasReportSemiRealPlay) {
                        // The flag is set before reporting so later progress ticks for the same
                        // VideoBean cannot report again.
                        item.hasReportSemiRealPlay = true
                        videoActionReport(item.id, pageSource, "videoSemiRealPlay", item.pageCategoryId)
                    }
                    // && binds tighter than ||, so the test is (over 20 s) or (position > 0 and
                    // ratio over 0.3). Integer division means 20999 ms counts as 20 and does not
                    // pass. For example, 12500 ms of 40000 gives 12 s and a ratio of 0.3125, so
                    // both reports fire on the same tick.
                    if ((currentPosition / 1000 > 20 || currentPosition > 0 && currentPosition.toFloat() / duration > 0.3)
                            && !item.hasReportRealPlay) {
                        Debuger.printfError("app-report", "real play ${item.id}")
                        item.hasReportRealPlay = true
                        videoReplayPlayReport(item.id, pageSource, item.pageCategoryId)
                    }
                }
                .setVideoAllCallBack(object : GSYSampleCallBack() {

                    override fun onAutoComplete(url: String?, vararg objects: Any?) {
                        super.onAutoComplete(url, *objects)
                        // Completion resets the resume point, so the next cover tap starts from
                        // the beginning.
                        item.playingPosition = 0
                    }

                    override fun onClickStop(url: String?, vararg objects: Any?) {
                        super.onClickStop(url, *objects)
                        item.playingPosition = player.currentPositionWhenPlaying
                    }

                    override fun onStartPrepared(url: String?, vararg objects: Any?) {
                        super.onStartPrepared(url, *objects)

                        Debuger.printfError("avatar", "onClickStartThumb:${helper.adapterPosition}")

                        // setGone's boolean is visibility: false hides. This swaps the avatar
                        // overlay and static WeChat button for the playing variant, and
                        // stopPlayByRelease reverses the swap.
                        helper.setGone(R.id.video_item_avatar_container, false)
                        helper.setGone(R.id.video_item_avatar_background_image, false)
                        helper.setGone(R.id.video_item_share_wechat, false)
                        helper.setGone(R.id.video_item_share_wechat_playing, true)

                        doShareWechatAnimation(helper.getView(R.id.video_item_share_wechat_playing))

                        videoActionReport(item.id, pageSource, "videoPlaySuccess", item.pageCategoryId)
                    }

                    override fun onClickStartThumb(url: String?, vararg objects: Any?) {
                        super.onClickStartThumb(url, *objects)

                        // A play record is added on every thumbnail start, independent of the
                        // progress-based reports above.
                        addVideoPlayRecord(item.id, pageSource, item.extData?.abInfoData, item.pageCategoryId)
                    }
                })
                .build(player)

        player.backButton.visibility = View.GONE

        player.fullscreenButton.setOnClickListener {
            // 处理全屏相关
            resolveFullBtn(player)
        }

        ImageLoader.with(mContext)
                .asCircle()
                .url(item.user?.avatarUrl)
                .into(helper.getView(R.id.video_item_avatar))

        helper.getView<LinearLayout>(R.id.video_item_avatar_container).setOnClickListener {
            // A missing user falls back to uid -1.
            UserMainPageActivity.launchActivity(mContext, item.user?.uid ?: -1)
        }

        helper.getView<TextView>(R.id.video_item_nick).setOnClickListener {
            UserMainPageActivity.launchActivity(mContext, item.user?.uid ?: -1)
        }

        // The idle overlay state is restored on every bind, because a recycled view may still show
        // a previous row's playing state.
        helper.setGone(R.id.video_item_avatar, true)
        helper.setGone(R.id.video_item_avatar_container, true)
        helper.setGone(R.id.video_item_avatar_background_image, true)

        val nickName = item.user?.nickName ?: ""
        helper.setText(R.id.video_item_nick, nickName)

        helper.getView<TextView>(R.id.video_item_follow_button).setOnClickListener {
            // Nothing happens unless checkLogin passes. The action follows user.followed, which is
            // not changed locally here.
            if (checkLogin(context)) {
                item.user?.let { user ->
                    if (user.followed) {
                        unFollowUser(user.uid)
                    } else {
                        followUser(user.uid, pageSource)
                    }
                }
            }
        }

        player.setExtraListener(object : CommonVideoPlayer.ExtraListener {
            override fun stopPlayByRelease(currentPlayingPosition: Int) {

                Debuger.printfError("avatar", "stopPlayByRelease:${helper.adapterPosition}")

                // The position is stored on the item, so a later cover tap resumes here even if
                // this view is rebound.
                item.playingPosition = player.currentPositionWhenPlaying

                helper.setGone(R.id.video_item_avatar_container, true)
                helper.setGone(R.id.video_item_avatar_background_image, true)
                helper.setGone(R.id.video_item_share_wechat, true)

                // The infinite pulse must be cleared explicitly; hiding the view alone does not
                // cancel the animation.
                helper.getView<LinearLayout>(R.id.video_item_share_wechat_playing).clearAnimation()
                helper.setGone(R.id.video_item_share_wechat_playing, false)
                Debuger.printfError("stop play , current position = ${item.playingPosition}")
            }

            override fun startPlay() {

            }
        })

        // Runs last so the follow button and counts match what the payload-only rebind would
        // produce.
        setVideoNormalView(helper, item)
    }

    private fun setVideoNormalView(helper: BaseViewHolder, item: VideoBean) {
        // With no user, the follow button keeps whatever visibility the recycled view had.
        item.user?.apply {
            // The button is hidden for the viewer's own video, and otherwise shown only when not
            // already followed.
            if (currentUser != null && currentUser?.uid == uid) {
                helper.setGone(R.id.video_item_follow_button, false)
            } else {
                helper.setGone(R.id.video_item_follow_button, !followed)
            }
        }

        helper.setText(R.id.video_item_share_moments_count_text, Utils.formatCount(item.shareCount))
        helper.setText(R.id.video_item_share_wechat_count_text, Utils.formatCount(item.shareCountFriend))
    }

    private fun resolveFullBtn(standardGSYVideoPlayer: StandardGSYVideoPlayer) {
        standardGSYVideoPlayer.startWindowFullscreen(context, true, true)
    }

    private fun doShareWechatAnimation(container: ViewGroup) {

        // Scales from 90% to 100% about the view's centre. Reversing with infinite repeats gives a
        // 700 ms grow and 700 ms shrink pulse until stopPlayByRelease clears it.
        val animation = ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        animation.interpolator = AccelerateInterpolator()
        animation.repeatMode = Animation.REVERSE
        animation.repeatCount = Animation.INFINITE
        animation.duration = 700
        container.startAnimation(animation)
    }

}
