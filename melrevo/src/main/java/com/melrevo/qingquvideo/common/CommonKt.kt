/*
 * Top-level helpers shared by the video screens: category caching in preferences, favorite and
 * follow toggles, grid cell binding, date-group headers for paged lists, WeChat sharing,
 * reporting, image saving and fire-and-forget report calls. Every network call goes through
 * RequestService and is registered with the single lazily created rxManager, with results handled
 * in BaseResponseSubscriber callbacks. Favorite changes are broadcast on EventBus before the
 * request and reversed on failure, while follow changes are broadcast only after the server
 * answers. Sharing runs in a fixed order: login check, wait dialog, fetch share data, load an
 * image with Glide, compress it to a thumbnail, then send the request through sWxApi.
 */
package com.melrevo.qingquvideo.common

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.vdurmont.emoji.EmojiParser
import com.melrevo.base.util.PrefUtils
import com.melrevo.base.util.Utils
import com.melrevo.base.view.BottomOptionsMenu
import com.melrevo.base.view.CommonTipsDialog
import com.melrevo.base.view.Option
import com.melrevo.qingquvideo.R
import com.melrevo.qingquvideo.api.RequestService
import com.melrevo.qingquvideo.bean.FavoriteGroupResultBean
import com.melrevo.qingquvideo.bean.ReportReasonGroup
import com.melrevo.qingquvideo.bean.UserMainHeaderBean
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoCategoryBean
import com.melrevo.qingquvideo.bean.VideoListTimeItem
import com.melrevo.qingquvideo.bean.VideoShareWechatInfo
import com.melrevo.qingquvideo.event.VideoDeleteEvent
import com.melrevo.qingquvideo.event.user.FollowUserEvent
import com.melrevo.qingquvideo.event.user.VideoShareMomentsEvent
import com.melrevo.qingquvideo.event.user.VideoShareWechatEvent
import com.melrevo.qingquvideo.event.video.VideoFavoriteEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.http.RxManager
import com.melrevo.qingquvideo.ui.UploadVideoActivity
import com.melrevo.qingquvideo.ui.UserMainPageActivity
import com.melrevo.qingquvideo.ui.main.home.adapter.VIDEO_LIST_ITEM_TIME
import com.melrevo.qingquvideo.util.AppConfig
import com.melrevo.qingquvideo.util.ToastUtil
import com.melrevo.qingquvideo.view.WaitDialog
import com.melrevo.qingquvideo.view.popwindow.FavoriteGroupChooseBottomWindow
import com.melrevo.qingquvideo.view.popwindow.ReportBottomMenu
import com.melrevo.qingquvideo.view.popwindow.ReportInputDialog

import imageloader.libin.com.images.loader.ImageLoader
import imageloader.libin.com.images.utils.ImageUtil

import io.reactivex.functions.Consumer

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder

import org.greenrobot.eventbus.EventBus

/**
 * common实用方法 顶级方法
 */

/**
 * 分享小程序入口
 */
const val MINI_PROGRAM_PATH = "pages/category?jumpPage="

/**
 * 全局共用RxManager
 */
val rxManager: RxManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RxManager() }

/**
 * 保存分类信息
 */
fun saveVideoCategories(context: Context, currentCategories: List<VideoCategoryBean>) {
    // Wraps the list in CategoryCache before serializing it with Gson. getCategories reads the
    // same key and unwraps the same type, so the key and the wrapper must stay in step between the
    // two functions.
    val cache = CategoryCache(currentCategories)
    PrefUtils.putString(context, "KEY_CATEGORIES_V_1_2_2", Gson().toJson(cache))
}

/**
 * 从SP获取视频分类信息列表
 */
fun getCategories(context: Context): List<VideoCategoryBean> {
    // A missing or empty preference yields a new empty list rather than null, so callers can
    // iterate without checks.
    val string = PrefUtils.getString(context, "KEY_CATEGORIES_V_1_2_2", "")
    return if (string.isNullOrEmpty()) {
        ArrayList()
    } else {
        // Parsed back through the CategoryCache wrapper written by saveVideoCategories; its
        // currentCategories field is what gets returned.
        val categoryCache = Gson().fromJson(string, CategoryCache::class.java)
        categoryCache.currentCategories
    }
}

/**
 * 保存来自服务器的分类信息，与保存本地的逻辑相同
 */
fun saveCategoriesFromServer(context: Context, latestCategories: List<VideoCategoryBean>) {
    // Server data replaces the stored list outright; nothing is merged with the categories already
    // saved.
    saveVideoCategories(context, latestCategories)
}

/**
 * 收藏视频
 */
fun favoriteVideo(context: Context, videoId: Int, videoBean: VideoBean? = null, pageSource: String = "pqvideoApp-undefined") {
    // When checkLogin returns false, the function returns before any event is posted or any
    // request is made.
    if (!checkLogin(context)) return
    // 更新收藏列表的数据
    EventBus.getDefault().post(VideoFavoriteEvent(videoId, 1, videoBean))
    // The optimistic event above is already out when this request starts. Success keeps it, and
    // the error paths below post the value 2 to roll it back.
    rxManager.add(RequestService
        .getInstance()
        .favoriteVideo(videoId, pageSource = pageSource, pageCategoryId = videoBean?.pageCategoryId)
        .subscribe(object : BaseResponseSubscriber<FavoriteGroupResultBean>() {
            // Runs only after the server accepted the favorite; the chooser window is opened from
            // here with the groups it returned.
            override fun responseOnNext(favoriteGroupResultBean: FavoriteGroupResultBean) {
                // Stamps the id on the result before the group chooser opens, so the window gets
                // the video id together with the groups.
                favoriteGroupResultBean.videoId = videoId
                FavoriteGroupChooseBottomWindow(context, favoriteGroupResultBean, pageSource).show()
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                ToastUtil.showToast(message)
                // 更新收藏列表的数据 还原前端操作
                EventBus.getDefault().post(VideoFavoriteEvent(videoId, 2, videoBean))
            }

            override fun responseOnErrorCode(result: Int, message: String?) {
                super.responseOnErrorCode(result, message)
                ToastUtil.showToast(message)
                // Error code 1003 keeps the optimistic state; every other code reverts it.
                // Example: result 500 posts VideoFavoriteEvent(videoId, 2, ...), while result 1003
                // posts nothing.
                if (result != 1003) {
                    // 更新收藏列表的数据 还原前端操作
                    EventBus.getDefault().post(VideoFavoriteEvent(videoId, 2, videoBean))
                }
            }
        }))
}

/**
 * 获取触发了取消收藏动作的逻辑
 */
fun unFavoriteVideo(videoId: Int, videoBean: VideoBean? = null) {
    // 更新收藏列表的数据
    EventBus.getDefault().post(VideoFavoriteEvent(videoId, 2, videoBean))
    // Mirror of favoriteVideo: the value 2 is posted first, and 1 restores it on failure. Unlike
    // favoriteVideo, there is no login check here.
    rxManager.add(RequestService
        .getInstance()
        .unFavoriteVideo(videoId, videoBean?.pageCategoryId)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {
                ToastUtil.showToast("取消收藏成功")
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                ToastUtil.showToast(message)
                // 更新收藏列表的数据 还原前端操作
                EventBus.getDefault().post(VideoFavoriteEvent(videoId, 1, videoBean))
            }

            override fun responseOnErrorCode(result: Int, message: String?) {
                super.responseOnErrorCode(result, message)
                ToastUtil.showToast(message)
                // Code 1004 leaves the optimistic state in place; any other error code restores it
                // with the value 1.
                if (result != 1004) {
                    // 更新收藏列表的数据 还原前端操作
                    EventBus.getDefault().post(VideoFavoriteEvent(videoId, 1, videoBean))
                }
            }
        })
    )

}

/**
 * 获取触发了关注用户的逻辑
 */
fun followUser(userId: Int, pageSource: String = "pqvideoApp-undefined") {
    // No event is posted before the request. FollowUserEvent with the value 1 goes out only on
    // success, or when the server answers with error code 2001.
    rxManager.add(RequestService
        .getInstance()
        .followUser(userId, pageSource)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {
                ToastUtil.showToast("关注成功")
                //回调操作
                EventBus.getDefault().post(FollowUserEvent(userId, 1))
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                ToastUtil.showToast(message)
            }

            override fun responseOnErrorCode(result: Int, message: String?) {
                super.responseOnErrorCode(result, message)
                ToastUtil.showToast(message)
                // Listeners treat 2001 like success, although its message is still toasted above.
                if (result == 2001) {
                    //回调操作
                    EventBus.getDefault().post(FollowUserEvent(userId, 1))
                }
            }
        }))
}

/**
 * 获取触发了取消关注用户的逻辑
 */
fun unFollowUser(userId: Int) {
    // Same shape as followUser, with the value 2 posted on success and on error code 2002.
    rxManager.add(RequestService
        .getInstance()
        .unFollowUser(userId)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {
                ToastUtil.showToast("取消关注成功")
                //回调操作
                EventBus.getDefault().post(FollowUserEvent(userId, 2))
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                ToastUtil.showToast(message)
            }

            override fun responseOnErrorCode(result: Int, message: String?) {
                super.responseOnErrorCode(result, message)
                ToastUtil.showToast(message)
                if (result == 2002) {
                    //回调操作
                    EventBus.getDefault().post(FollowUserEvent(userId, 2))
                }
            }
        }))
}


/**
 * 将待添加的视频列表，适当添加时间控件
 */

fun wrapperVideoListData(currentData: MutableList<MultiItemEntity>, tobeAddData: List<VideoBean>): List<MultiItemEntity> {
    // Holds the header that the next video is compared with. It starts as the last header already
    // in currentData, so a new page continues that group instead of repeating its header.
    var item: VideoListTimeItem? = null

    // 从后往前查找最后一个时间控件
    val iterator = currentData.listIterator(currentData.size)
    // Walking backwards from the end finds the nearest header in one pass. If currentData has
    // none, item stays null and the first new video opens a group.
    while (iterator.hasPrevious()) {
        val position = iterator.previous()
        if (position.itemType == VIDEO_LIST_ITEM_TIME) {
            // The cast relies on every item of type VIDEO_LIST_ITEM_TIME being a
            // VideoListTimeItem.
            item = position as VideoListTimeItem
            break
        }
    }

    // Only the items to append are returned. currentData is read but never changed, so the caller
    // must append the result itself.
    val addData: MutableList<MultiItemEntity> = ArrayList()
    for (videoBean in tobeAddData) {
        if (item == null) {
            item = VideoListTimeItem(getDayBeforeDesc(videoBean.sendBeforeDay), videoBean.sendBeforeDay)
            addData.add(item)
        } else {
            // Groups are keyed by the description string, not by the raw day count, so days 2
            // through 6 share one header. Example: last header 昨天 and new videos with
            // sendBeforeDay 1, 1, 3 give [video, video, header 7天内, video].
            if (item.timeDesc != getDayBeforeDesc(videoBean.sendBeforeDay)) {
                item = VideoListTimeItem(getDayBeforeDesc(videoBean.sendBeforeDay), videoBean.sendBeforeDay)
                addData.add(item)
            }
        }
        addData.add(videoBean)
    }

    return addData

}

/**
 * Same grouping as wrapperVideoListData, but keyed on playBeforeDay instead of sendBeforeDay.
 */
fun wrapperVideoRecordListData(currentData: MutableList<MultiItemEntity>, tobeAddData: List<VideoBean>): List<MultiItemEntity> {
    var item: VideoListTimeItem? = null

    // 从后往前查找最后一个时间控件
    val iterator = currentData.listIterator(currentData.size)
    while (iterator.hasPrevious()) {
        val position = iterator.previous()
        if (position.itemType == VIDEO_LIST_ITEM_TIME) {
            item = position as VideoListTimeItem
            break
        }
    }

    val addData: MutableList<MultiItemEntity> = ArrayList()
    for (videoBean in tobeAddData) {
        if (item == null) {
            item = VideoListTimeItem(getDayBeforeDesc(videoBean.playBeforeDay), videoBean.playBeforeDay)
            addData.add(item)
        } else {
            if (item.timeDesc != getDayBeforeDesc(videoBean.playBeforeDay)) {
                item = VideoListTimeItem(getDayBeforeDesc(videoBean.playBeforeDay), videoBean.playBeforeDay)
                addData.add(item)
            }
        }
        addData.add(videoBean)
    }

    return addData
}

/**
 * 设置视频， 因为布局里面 头像， 标题都是一体的，所以需要统一 调用这个设置
 */
fun setGridVideoWithoutAvatar(context: Context, screenWidth: Int, helper: BaseViewHolder, item: VideoBean) {

    // totalTime is scaled by 1000 before CommonUtil.stringForTime formats it.
    helper.setText(R.id.item_video_grid_play_num_text, Utils.formatCount(item.playCount))
        .setText(R.id.item_video_grid_time_text, CommonUtil.stringForTime(item.totalTime * 1000))

    ImageLoader.with(context)
        .url(item.coverImg?.coverImgPath)       /* 网络地址或本地地址 */
        .into(helper.getView(R.id.item_video_grid_cover_image))

    if (TextUtils.isEmpty(item.title)) {
        // With no title, the title view is set to GONE so the cell takes up no space for it.
        helper.setGone(R.id.item_video_grid_video_title, false)
    } else {
        helper.setVisible(R.id.item_video_grid_video_title, true)
            .setText(R.id.item_video_grid_video_title, item.title)
    }

    // Two columns share the width left after 36dp of spacing. Example: screenWidth 1080 with 36dp
    // = 108px gives width (1080 - 108) / 2 = 486.
    var width = (screenWidth - CommonUtil.dip2px(context, 36f)) / 2
    // When either real dimension is 0 or less, the container's layout params are left untouched.
    if (item.realHeight > 0 && item.realWidth > 0) {
        // Height follows the video's aspect ratio in integer math, then is clamped to between 40%
        // and 75% of the width. Example at width 486: a 1920x1080 video gives 1080*486/1920 = 273,
        // which lies inside 194.4..364.5 and is kept; a 1080x1920 video gives 864, which is
        // clamped to 364.
        var height = item.realHeight * width / item.realWidth
        if (height > width * 0.75f) {
            height = (width * 0.75f).toInt()
        } else if (height < width * 0.4f) {
            height = (width * 0.4f).toInt()
        }

        val layoutParams = (helper.getView(R.id.item_video_grid_container) as RelativeLayout).layoutParams
        layoutParams.height = height
        layoutParams.width = width;

        (helper.getView(R.id.item_video_grid_container) as RelativeLayout).layoutParams = layoutParams
    }
}

/**
 * 设置视频， 因为布局里面 头像， 标题都是一体的，所以需要统一 调用这个设置
 */
fun setGridVideo(context: Context, screenWidth: Int, helper: BaseViewHolder, item: VideoBean) {
    // Same binding as setGridVideoWithoutAvatar, plus the uploader row: nickname, creation
    // description and a circular avatar.
    helper.setText(R.id.item_video_grid_nick, item.user?.nickName)
    helper.setText(R.id.item_video_grid_time, "" + item.gmtCreateDescr)

    ImageLoader.with(context)
        .asCircle()             /* 是否圆角 */
        .url(item.user?.avatarUrl)       /* 网络地址或本地地址 */
        .into(helper.getView(R.id.item_video_grid_avatar))

    ImageLoader.with(context)
        .url(item.coverImg?.coverImgPath)       /* 网络地址或本地地址 */
        .into(helper.getView(R.id.item_video_grid_cover_image))

    val imgView = helper.getView(R.id.item_video_grid_avatar) as ImageView
    imgView.setOnClickListener {
        // A missing user or uid opens the user page with -1.
        UserMainPageActivity.launchActivity(context, item.user?.uid ?: -1)
    }


    helper.setText(R.id.item_video_grid_play_num_text, Utils.formatCount(item.playCount))
        .setText(R.id.item_video_grid_time_text, CommonUtil.stringForTime(item.totalTime * 1000))


    if (TextUtils.isEmpty(item.title)) {
        helper.setGone(R.id.item_video_grid_video_title, false)
    } else {
        helper.setVisible(R.id.item_video_grid_video_title, true)
            .setText(R.id.item_video_grid_video_title, item.title)
    }

    // Same sizing rule as setGridVideoWithoutAvatar.
    var width = (screenWidth - CommonUtil.dip2px(context, 36f)) / 2
    if (item.realHeight > 0 && item.realWidth > 0) {
        var height = item.realHeight * width / item.realWidth
        if (height > width * 0.75f) {
            height = (width * 0.75f).toInt()
        } else if (height < width * 0.4f) {
            height = (width * 0.4f).toInt()
        }

        val layoutParams = (helper.getView(R.id.item_video_grid_container) as RelativeLayout).layoutParams
        layoutParams.height = height
        layoutParams.width = width;

        (helper.getView(R.id.item_video_grid_container) as RelativeLayout).layoutParams = layoutParams
    }
}

/**
 * 添加播放历史记录
 */
fun addVideoPlayRecord(videoId: Int, pageSource: String = "pqvideoApp-undefined",
                       abInfoData: String? = "" , pageCategoryId : Int = -1) {
    Log.e("addVideoPlayRecord", "videoId = $videoId , pageSource  = $pageSource , pageCategoryId = $pageCategoryId")
    // Fire-and-forget: onNext ignores the response, and this function shows nothing to the user.
    rxManager.add(RequestService
        .getInstance()
        .addVideoPlayRecord(videoId, pageSource = pageSource, abInfoData = abInfoData , pageCategoryId = pageCategoryId)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {
            }
        }))
}

/**
 * 通过EmojiParser工具移除所有可能导致分享小程序失败的标题内emoji字符
 */
fun checkTitle(title: String?): String {
    // Null and empty titles both become "". Any other title has every emoji that EmojiParser
    // recognizes removed; for example, a title with a trailing emoji comes back without it.
    title ?: return ""
    return if (title.isEmpty()) {
        ""
    } else {
        EmojiParser.removeAllEmojis(title)
    }
}

/**
 * 依据url加载到一个bitmap
 */
fun loadBitmapByUrl(context: Context, coverUrl: String?, resourceReady: (resource: Bitmap) -> Unit, loadImageFail: () -> Unit) {
    // Callbacks run when Glide finishes the load. On failure, a toast is shown here before
    // loadImageFail is called, so callers only need to clean up, for example by dismissing a
    // dialog.
    Glide.with(context)
        .load(coverUrl)
        .asBitmap()
        .into(object : SimpleTarget<Bitmap>() {
            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                val toast = Toast.makeText(context, "加载分享图失败！请重试", Toast.LENGTH_SHORT)
                toast.show()
                loadImageFail()
            }

            override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                resourceReady(resource)
            }
        })
}

/** 解析当前的shareTitle
 */
fun _shareTitle(title: String?): String {
    // TextUtils.isEmpty also covers null, so the !! below only runs on a non-empty title.
    return if (TextUtils.isEmpty(title)) {
        "${getCurrentUser()?.nickName}分享一个视频给你"
    } else {
        title!!
    }
}

/**
 * 获取触发了分享到微信的逻辑
 */
fun shareVideo2Wechat(videoBean: VideoBean, context: Context, pageSource: String = "pqvideoApp-undefined") {
    // Login is checked before the share event is posted, so a tap while logged out posts nothing
    // on EventBus.
    if (!checkLogin(context)) return
    // 通知分享事件
    EventBus.getDefault().post(VideoShareWechatEvent(videoBean.id))

    // This dialog is dismissed on each exit: after the message is built, on image load failure,
    // and on request error.
    val waitDialog = WaitDialog(context)
    waitDialog.show()

    rxManager.add(RequestService
        .getInstance()
        .getWechatShareInfo(videoBean.id, pageSource = pageSource)
        .subscribe(object : BaseResponseSubscriber<VideoShareWechatInfo>() {
            override fun responseOnNext(response: VideoShareWechatInfo?) {
                // The share image returned by the server becomes the thumbnail, not the video
                // cover.
                loadBitmapByUrl(context, response?.shareImgPath, {
                    val miniProgram = WXMiniProgramObject()
                    miniProgram.webpageUrl = "http://www.qq.com" // 兼容低版本的网页链接
                    miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE // 正式版:0，测试版:1，体验版:2
                    miniProgram.userName="gh_placeholder" // 小程序原始id
                    // Builds the mini program query. Example: id 42, current uid 7, pageSource
                    // "home" and pageCategoryId 0 give
                    // id=42&tp=share&su=7&rootPageSource=home&shareDepth=1. rootPageCategoryId is
                    // appended only when pageCategoryId is above 0.
                    val params = StringBuilder().apply {
                        this.append("id=" + videoBean.id)
                            .append("&")
                            .append("tp=share")
                            .append("&")
                            .append("su=${getCurrentUser()?.uid}")
                            .append("&")
                            .append("rootPageSource=${pageSource}")
                            .append("&")
                            .append("shareDepth=1")

                        if (videoBean.pageCategoryId > 0) {
                            this.append("&")
                                .append("rootPageCategoryId=${videoBean.pageCategoryId}")
                        }

                    }

                    // 小程序页面路径
                    miniProgram.path = MINI_PROGRAM_PATH + URLEncoder.encode("user-videos?$params", "UTF-8")

                    // The whole query is URL-encoded as a single value after jumpPage=, so '?',
                    // '=' and '&' become %3F, %3D and %26. The mini program therefore receives
                    // user-videos?... as one parameter.
                    Log.e("share_debug", "share video miniprogram path = ${miniProgram.path}")

                    // Title and description both come from the same server title: _shareTitle
                    // supplies a default when it is empty, and checkTitle strips emoji.
                    val msg = WXMediaMessage(miniProgram)
                    // 小程序消息title
                    msg.title = checkTitle(_shareTitle(response?.shareTitle))
                    // 小程序消息desc
                    msg.description = checkTitle(_shareTitle(response?.shareTitle))

                    // Uses compressImage's default 100kb target. A failed compression gives an
                    // empty array and also recycles the loaded bitmap.
                    msg.thumbData = compressImage(it)

                    waitDialog.dismiss()

                    // WXSceneSession sends the card to a chat rather than to the timeline;
                    // transaction is left empty.
                    val req = SendMessageToWX.Req()
                    req.transaction = ""
                    req.message = msg
                    req.scene = SendMessageToWX.Req.WXSceneSession  // 目前支持会话
                    sWxApi.sendReq(req)

                    // 打点数据
                    rxManager.add(RequestService
                        .getInstance()
                        .reportVideoShareWechatAction(videoBean.id, videoBean.user?.id ?: -1,
                            pageSource,
                            videoBean.extData?.abInfoData ?: "",
                            videoBean.pageCategoryId)
                        .subscribe(object : BaseResponseSubscriber<String>() {
                            // The report's response is ignored. A missing uploader is sent as -1
                            // and missing abInfoData as an empty string.
                            override fun responseOnNext(response: String?) {

                            }
                        }))
                }, {
                    // loadBitmapByUrl has already toasted the failure, so only the dialog needs
                    // closing here.
                    waitDialog.dismiss()
                })

            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                // Falls back to a fixed message when the server gives none.
                val toast = Toast.makeText(context, message ?: "获取分享信息失败", Toast.LENGTH_SHORT)
                toast.show()
                waitDialog.dismiss()
            }
        }))

}

/**
 * The extension compiles to the same JVM signature as the top-level function (VideoBean, Context,
 * String), so it needs its own JVM name. Kotlin callers write videoBean.shareVideo2Wechat(context,
 * pageSource), and here pageSource has no default.
 */
@JvmName("shareVideo2WechatOf")
fun VideoBean.shareVideo2Wechat(context: Context, pageSource: String) = shareVideo2Wechat(this, context, pageSource)

/**
 * 获取触发了分享用户主页到微信的逻辑
 */
fun shareUser2Wechat(userMainHeaderBean: UserMainHeaderBean, context: Context) {
    // Unlike video sharing, no share event is posted for user pages.
    if (!checkLogin(context)) return

    val waitDialog = WaitDialog(context)
    waitDialog.show()

    rxManager.add(RequestService
        .getInstance()
        .getUserMainShareWechatCover(userMainHeaderBean.uid)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {
                // The response is the cover image URL itself, loaded directly as the thumbnail
                // source.
                loadBitmapByUrl(context, response, {
                    val miniProgram = WXMiniProgramObject()
                    miniProgram.webpageUrl = "http://www.qq.com" // 兼容低版本的网页链接
                    miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE  // 正式版:0，测试版:1，体验版:2
                    miniProgram.userName="gh_placeholder" // 小程序原始id
                    // 小程序页面路径
                    miniProgram.path = MINI_PROGRAM_PATH + URLEncoder.encode("mine/mine-info?uid=${userMainHeaderBean.uid}&tp=share&su=${getCurrentUser()?.uid}", "UTF-8")

                    // The path sent above encodes mine/mine-info with the viewed uid, plus the
                    // sharer's uid as su, all as one URL-encoded jumpPage value.
                    val msg = WXMediaMessage(miniProgram)
                    // 小程序消息title
                    msg.title =  checkTitle("${getCurrentUser()?.nickName} 分享给你视频UP主：${userMainHeaderBean.nickName}，点击查看～")
                    // 小程序消息desc
                    msg.description = checkTitle("${getCurrentUser()?.nickName} 分享给你视频UP主：${userMainHeaderBean.nickName}，点击查看～")

                    // The default 100kb target applies here, as in shareVideo2Wechat.
                    msg.thumbData = compressImage(it)

                    waitDialog.dismiss()

                    val req = SendMessageToWX.Req()
                    req.transaction = ""
                    req.message = msg
                    req.scene = SendMessageToWX.Req.WXSceneSession  // 目前支持会话
                    sWxApi.sendReq(req)

                    waitDialog.dismiss()

                }, {
                    waitDialog.dismiss()
                })
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                val toast = Toast.makeText(context, "$message", Toast.LENGTH_SHORT)
                toast.show()
                waitDialog.dismiss()
            }
        }))
}

/**
 * 获取触发了分享到朋友圈的逻辑
 */
fun shareVideo2Moment(videoBean: VideoBean, context: Context, pageSource: String = "pqvideoApp-undefined") {
    if (!checkLogin(context)) return

    val waitDialog = WaitDialog(context)
    waitDialog.show()

    // The share action is reported before the moment share info request, so it is counted even if
    // that request fails.
    videoActionReport(videoBean.id, pageSource, "videoShareH5" ,videoBean.pageCategoryId)

    // 通知分享朋友圈事件
    EventBus.getDefault().post(VideoShareMomentsEvent(videoBean.id))

    rxManager.add(RequestService
        .getInstance()
        .getMomentShareInfo(videoBean.id , pageSource = pageSource)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {
                // The dialog closes as soon as the server answers, before the cover image loads.
                waitDialog.dismiss()

                //初始化一个WXVideoObject，填写url
                val webVideo = WXVideoObject()
                // The response string is used as the video URL of the timeline card.
                webVideo.videoUrl = response

                loadBitmapByUrl(context, videoBean.coverImg?.coverImgPath, {

                    //用 WXVideoObject 对象初始化一个 WXMediaMessage 对象
                    val msg = WXMediaMessage(webVideo)
                    msg.title = checkTitle(_shareTitle(videoBean.title))
                    msg.description = "票圈视频"
                    // Timeline thumbnails target 20kb instead of the 100kb default.
                    msg.thumbData = compressImage(it, 20.0)

                    //构造一个Req
                    val req = SendMessageToWX.Req()
                    req.transaction = ""
                    req.message = msg
                    // WXSceneTimeline posts to the timeline instead of a chat.
                    req.scene = SendMessageToWX.Req.WXSceneTimeline
                    sWxApi.sendReq(req)
                }, {
                    waitDialog.dismiss()
                })
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                val toast = Toast.makeText(context, "$message", Toast.LENGTH_SHORT)
                toast.show()
                waitDialog.dismiss()
            }
        }))
}

/**
 * Needs its own JVM name for the same reason as shareVideo2WechatOf; pageSource is required here.
 */
@JvmName("shareVideo2MomentOf")
fun VideoBean.shareVideo2Moment(context: Context, pageSource: String) = shareVideo2Moment(this, context, pageSource)

/**
 * 获取触发了分享到朋友圈的逻辑
 */
fun shareUser2Moment(userMainHeaderBean: UserMainHeaderBean, context: Context) {
    if (!checkLogin(context)) return

    val waitDialog = WaitDialog(context)
    waitDialog.show()

    rxManager.add(RequestService
        .getInstance()
        .getUserMainShareMomentCover(userMainHeaderBean.uid)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {
                loadBitmapByUrl(context, response, {
                    waitDialog.dismiss()

                    //用 WXImageObject 对象初始化一个 WXMediaMessage 对象
                    val image = WXImageObject(it)

                    // The loaded bitmap itself is the shared image, and a 20kb compressed copy is
                    // its thumbnail. Title and description stay empty.
                    val msg = WXMediaMessage(image)
                    msg.title = ""
                    msg.description = ""
                    msg.thumbData = compressImage(it, 20.0)

                    //构造一个Req
                    val req = SendMessageToWX.Req()
                    req.transaction = ""
                    req.message = msg
                    req.scene = SendMessageToWX.Req.WXSceneTimeline
                    sWxApi.sendReq(req)
                }, {
                    waitDialog.dismiss()
                })

            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                val toast = Toast.makeText(context, "$message", Toast.LENGTH_SHORT)
                toast.show()
                waitDialog.dismiss()
            }
        }))
}

/**
 * 获取触发了举报此视频的逻辑
 */
fun reportVideo(videoId: Int, context: Context) {
    if (!checkLogin(context)) return

    rxManager.add(RequestService
        .getInstance()
        .getReportReasons()
        .subscribe(object : BaseResponseSubscriber<List<ReportReasonGroup>>() {
            override fun responseOnNext(response: List<ReportReasonGroup>) {
                // The menu callback receives the clicked view, whose tag must be the reason
                // String. The popup is closed before anything else happens.
                ReportBottomMenu(context, response) { view, popupwindow ->
                    popupwindow.dismiss()
                    val reportReason = view.tag as String
                    // The "其他原因" entry opens a free-text dialog, and the submitted text is sent as
                    // the reason. Any other entry is sent as it is.
                    if (reportReason == "其他原因") {
                        val inputDialog = ReportInputDialog(context, object : ReportInputDialog.OnSubmitListener {
                            override fun onSubmit(value: String) {
                                report(value, videoId, context)
                            }
                        })
                        inputDialog.show()
                    } else {
                        report(reportReason, videoId, context)
                    }
                }.show()
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                val toast = Toast.makeText(context, "$message", Toast.LENGTH_SHORT)
                toast.show()
            }
        }))

}

/**
 * Sends one report with no login check of its own; reportVideo performs that check before it gets
 * here.
 */
fun report(reportReason: String, videoId: Int, context: Context) {
    rxManager.add(RequestService
        .getInstance()
        .reportVideo(videoId, reportReason)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {
                val toast = Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT)
                toast.show()
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                val toast = Toast.makeText(context, "$message", Toast.LENGTH_SHORT)
                toast.show()
            }
        }))
}


/**
 * Bitmap转成字节数组，并压缩
 * @param maxKb 压缩的目标大小，单位kb；压缩失败时返回空数组
 */
fun compressImage(image: Bitmap, maxKb: Double = 100.0): ByteArray {
    // ImageUtil.getZoomImage scales the bitmap toward maxKb; a null result is treated as failure.
    val resultBitmap = ImageUtil.getZoomImage(image, maxKb)

    if (resultBitmap != null) {
        val baos = ByteArrayOutputStream()
        // Quality 100 leaves all size control to the scaling step above.
        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        //debug
        Debuger.printfError("${baos.toByteArray().size / 1024} kb")
        return baos.toByteArray()
    } else {
        // On failure the source bitmap is recycled, so callers must not draw it again; the empty
        // array then becomes the thumbnail.
        if (!image.isRecycled) {
            image.recycle()
        }
        return ByteArray(0)
    }
}

/**
 * 收藏， 更多 分享, 删除
 */
fun videoMoreOption(context: Context, videoBean: VideoBean, pageSource: String = "pqvideoApp-undefined") {
    // Ownership needs both a current user and a video user with equal uid. If either is null, the
    // && chain stops before any !! runs, and isOwner is false.
    val isOwner = getCurrentUser() != null && videoBean.user != null && videoBean.user!!.uid == getCurrentUser()!!.uid
    // Delete is offered only when isOwner is true and pageSource is upload or videoDetail.
    // videoBean.favorited is passed through to the menu as it is.
    BottomOptionsMenu.showVideoOptions(context,
        isOwner && (pageSource == "pqvideoApp-upload" || pageSource == "pqvideoApp-videoDetail"), // 删除操作仅限于自己上传的视频或者自己已发表的视频
        videoBean.favorited, object : BottomOptionsMenu.OnOptionsListener {
            override fun onOption(option: Option?) {
                when (option) {
                    Option.REPORT -> {
                        reportVideo( videoBean.id, context)
                    }
                    Option.ShARE_WECHAT -> {
                        shareVideo2Wechat(videoBean, context , pageSource)
                    }
                    Option.ShARE_MONENTS -> {
                        shareVideo2Moment(videoBean, context , pageSource)
                    }
                    Option.FAVORITE -> {
                        favoriteVideo(context, videoBean.id, videoBean, pageSource = pageSource)
                    }
                    Option.UNFAVORITE -> {
                        unFavoriteVideo( videoBean.id, videoBean)
                    }
                    Option.SHARE_SAVE -> {
                        //save share image
                        if (checkLogin(context)) {
                            val w = WaitDialog(context)
                            w.show()
                            // Fetches the share cover for the video and its uploader, with -1 when
                            // there is no uploader. saveShareImage then takes over dismissing w on
                            // each of its outcomes.
                            rxManager.add(RequestService
                                .getInstance()
                                .getVideoMomentCover( videoBean.id, videoBean.user?.uid ?: -1)
                                .subscribe(object : BaseResponseSubscriber<String>() {
                                    override fun responseOnNext(response: String?) {
                                        saveShareImage(context, response, w)
                                    }

                                    override fun responseOnError(message: String?) {
                                        super.responseOnError(message)
                                        w.dismiss()
                                        val toast = Toast.makeText(context, "$message", Toast.LENGTH_SHORT)
                                        toast.show()
                                    }
                                }))
                        }

                    }
                    Option.EDIT_VIDEO -> {
                        // All players are released before the editor opens.
                        GSYVideoManager.releaseAllVideos()
                        UploadVideoActivity.launchActivityForEdit(context, videoBean)
                    }
                    Option.DELETE -> {
                        deleteVideo(context, videoBean)
                    }
                    else -> {
                        // Any other option, null included, only shows a toast.
                        val toast = Toast.makeText(context, "功能未实现", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        })

}


/**
 * 依据url加载到一个byte[]
 */
fun loadImageBytesByUrl(context: Context, coverUrl: String?, resourceReady: (resource: ByteArray) -> Unit, loadImageFail: () -> Unit) {
    // toBytes delivers the image as bytes instead of a Bitmap, ready to write to a file. Failure
    // calls loadImageFail with no toast.
    Glide.with(context)
        .load(coverUrl)
        .asBitmap().toBytes()
        .into(object : SimpleTarget<ByteArray>() {
            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                loadImageFail()
            }

            override fun onResourceReady(resource: ByteArray, glideAnimation: GlideAnimation<in ByteArray>?) {
                resourceReady(resource)
            }
        })
}

fun getSplashDirectory(context: Context): File {
    // Returns the splash folder under getFileCacheDirectory. An existing entry at that path is
    // deleted before mkdir is called.
    val splashCache = File(getFileCacheDirectory(context).toString() + "/splash/")
    if (splashCache.exists()) splashCache.delete()
    splashCache.mkdir()
    return splashCache
}

fun getFileCacheDirectory(context: Context): File {
    // External cache is preferred only while external storage is mounted.
    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        var appCacheDir: File? = null
        try {
            // externalCacheDir may be null, and an exception here is only printed. Both cases fall
            // through to the path built below.
            appCacheDir = context.externalCacheDir
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (appCacheDir == null) {
            // Builds <external storage>/Android/data/<package>/cache/ by hand as the fallback.
            appCacheDir = File(String.format(
                "%s/Android/data/%s/cache/",
                Environment.getExternalStorageDirectory().path,
                context.packageName))
        }

        // If the folder is missing and mkdir fails, internal cacheDir is used instead, so a File
        // is returned on every branch.
        if (!appCacheDir.exists() && !appCacheDir.mkdir()) {
            appCacheDir = context.cacheDir
        }
        return appCacheDir!!
    } else {
        return context.cacheDir
    }
}

/**
 * Places the receiver between a fixed prefix and a fixed .jpg suffix, so each id maps to one file
 * name in the splash folder.
 */
fun Int.getSplashImageName(): String = "piaoquan-$this-envProd.jpg"

/**
 * 存储闪屏图片
 */
fun saveSplashImage(context: Context, imageAddress: String?, imageName: String) {
    // getSplashDirectory runs first, so the folder exists before the file check.
    val splashDirectory = getSplashDirectory(context)
    val targetFile = File(splashDirectory, imageName)
    // An image that is already saved is not downloaded again.
    if (targetFile.exists()) return
    loadImageBytesByUrl(context, imageAddress, {
        // RxPermissions needs an Activity, found from the context by CommonUtil.scanForActivity.
        // The permission is requested only after the bytes have arrived.
        val rxPermissions = RxPermissions(CommonUtil.scanForActivity(context))
        rxPermissions
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)//申请写入权限
            .subscribe(Consumer<Boolean> { aBoolean ->
                if (aBoolean) {
                    try {
                        val output = FileOutputStream(targetFile)
                        // use closes the stream even when write throws. Any exception is printed,
                        // and the caller is not told.
                        output.use { stream -> stream.write(it) }
                        Log.e("saveSplashImage", "${targetFile.absolutePath}")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }, {})
}

fun saveShareImage(
    context: Context,
    imageAddress: String?,
    waitDialog: WaitDialog?) {
    // When checkLogin fails, nothing is downloaded.
    if (!checkLogin(context)) return
    loadImageBytesByUrl(context, imageAddress, {
        val rxPermissions = RxPermissions(CommonUtil.scanForActivity(context))
        rxPermissions
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)//申请写入权限
            .subscribe { aBoolean ->
                if (aBoolean) {
                    try {
                        try {
                            // AppConfig supplies a target path ending in .jpg.
                            val path = AppConfig.getInstance().getDownloadImagePath(".jpg")
                            val output = FileOutputStream(path)
                            output.use { stream -> stream.write(it) }
                            Toast.makeText(context, "图片已保存到相册~", Toast.LENGTH_SHORT).show()
                            // 保存之后刷新相册
                            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            // The media scanner broadcast for the new file lets gallery apps list
                            // it.
                            intent.data = Uri.fromFile(File(path))
                            context.sendBroadcast(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(context, "图片保存失败:${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    } finally {
                        // The finally block closes the dialog whether the write succeeded or
                        // failed.
                        waitDialog?.dismiss()
                    }

                } else {
                    // A denied permission ends with a toast and a closed dialog, and no file is
                    // written.
                    Toast.makeText(context, "请打开权限哦～", Toast.LENGTH_SHORT).show()
                    waitDialog?.dismiss()
                }
            }
    }, {
        // A failed download only closes the dialog, with no message.
        waitDialog?.dismiss()
    })
}

// 删除视频
fun deleteVideo(context: Context, videoBean: VideoBean) {
    // Nothing is requested until the user confirms; cancel only closes the dialog.
    val deleteVideoDialog = CommonTipsDialog(context)
    deleteVideoDialog.setContent("确定删除该视频？")
    deleteVideoDialog.setCancel("取消") {}
    deleteVideoDialog.setConfirm("确定") {
        rxManager.add(RequestService.getInstance().deleteVideo(videoBean.id)
            .subscribe(object : BaseResponseSubscriber<String>(true) {
                override fun responseOnNext(response: String?) {
                    ToastUtil.showToast("删除成功！")
                    // Subscribers receive the whole bean, not just the id.
                    EventBus.getDefault().post(VideoDeleteEvent(videoBean))
                }
            }))
    }
    deleteVideoDialog.show()
}


/**
 * 视频真实播放打点
 */
fun videoReplayPlayReport(videoId: Int, pageSource: String, pageCategoryId : Int = -1) {
    Log.e("_report", "videoReplayPlayReport id=$videoId, pageSource=$pageSource")
    // Fire-and-forget, like addVideoPlayRecord: onNext ignores the response.
    rxManager.add(RequestService
        .getInstance()
        .videoRealPlayReport(videoId, pageSource = pageSource , pageCategoryId = pageCategoryId)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {

            }
        }))
}

/**
 * 视频行为打点
 */
fun videoActionReport(videoId: Int, pageSource: String, videoActionType: String, pageCategoryId : Int = -1) {
    Log.e("_report", "videoActionReport id=$videoId, pageSource=$pageSource , videoActionType=$videoActionType")
    // Fire-and-forget: businessType carries the action name, such as the videoShareH5 sent by
    // shareVideo2Moment.
    rxManager.add(RequestService
        .getInstance()
        .videoActionReport(videoId, pageSource = pageSource, businessType = videoActionType , pageCategoryId = pageCategoryId)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(response: String?) {

            }
        }))
}

/**
 * 将距今的天数转换为时间描述
 */
fun getDayBeforeDesc(beforeDay: Int): String {
    // Buckets a day count: 0 is today, 1 is yesterday, 2 to 6 is within seven days, and anything
    // else (7 and above, and negatives) is earlier than seven days. For example, 6 gives 7天内 and 7
    // gives 7天前.
    return when {
        beforeDay == 0 -> "今天"
        beforeDay == 1 -> "昨天"
        beforeDay in 2..6 -> "7天内"
        else -> "7天前"
    }
}
