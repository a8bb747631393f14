/*
 * Builds WeChat share requests for videos and activity pages and sends them through sWxApi. Friend
 * sharing reports the share, fetches share info from RequestService, loads the share image with
 * loadBitmapByUrl, then sends a mini-program message whose path carries the video id, one
 * generated share id, the device mid and optional category and user ids, with a JPEG thumbnail
 * re-encoded under a size limit. Moment sharing fetches a video URL and sends a video object whose
 * cover thumbnail comes from compressImage, while share() sends a web page object to either scene.
 * Each entry point first returns early if WeChat is not installed, and the video paths show a
 * WaitDialog that their success, image-failure and request-error callbacks each dismiss.
 */
package com.cytelix.piaoquanvideoplus.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.ActivityShareInfo
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.bean.VideoShareWechatInfo
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.EmptyResponseSubscriber
import com.cytelix.piaoquanvideoplus.imageloader.libin.com.images.utils.ImageUtil
import com.cytelix.piaoquanvideoplus.player.setShareSuccessEvent
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.MidUtils
import com.cytelix.piaoquanvideoplus.util.PrefUtils
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.currentUser
import com.cytelix.piaoquanvideoplus.view.WaitDialog
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.vdurmont.emoji.EmojiParser
import java.io.ByteArrayOutputStream
import java.net.URLEncoder

/**
 * 分享工具类
 */
private val SHARE_TITLE_DEFAULT = "分享一个视频给你"

/**
 * Log tag used when the mini-program raw id is logged.
 */
const val SHARE_TAG = "SHARE_TAG"

/**
 * 分享到微信好友
 */
const val SHARE_TYPE_WECHAT = 1

/**
 * 朋友圈分享入口
 */
const val SHARE_TYPE_MOMENT = 2

/**
 * 小程序路径前缀
 */
const val MINI_PROGRAM_PATH = "pages/category?jumpPage="
/**
 * 如果分享标题为空，使用默认的分享标题
 */
fun String?._shareTitle(): String {
    // TextUtils.isEmpty is true for both null and "", so either falls back to the default title.
    return if (TextUtils.isEmpty(this)) {
        SHARE_TITLE_DEFAULT
    } else {
        // Cannot throw here, because a null receiver already took the default branch.
        this!!
    }
}

/**
 * 去除标题中的 emoji 并返回修改后标题
 */
fun String?.checkTitle():String{
    // Null or empty gives ""; otherwise emoji are stripped, e.g. "Hi😀" becomes "Hi", and a title
    // made only of emoji becomes "".
    return if (this.isNullOrEmpty()) "" else EmojiParser.removeAllEmojis(this)
}

/**
 * 分享视频到好友
 */
fun shareVideo2Wechat(videoBean: VideoBean,
                      context: Context,
                      payload:String,
                      pageSource:String = "speedApp-category"){
    // Returns before any reporting, event registration or dialog, so nothing is recorded without
    // WeChat.
    if (!sWxApi.isWXAppInstalled){
        ToastUtil.showToast("您还未安装微信客户端！")
        return
    }
    // One id fills rootLaunchShareId, parentShareId and shareId in the path and is also the id
    // passed to videoShareReport, so the report and the shared link match.
    val shareId = Utils.generateShareId()
    // Registers the success event with the video id and payload before any request is made.
    setShareSuccessEvent(VideoShareWechatEvent(videoBean.id, payload))
    // The count report is added to rxManager on its own; its outcome does not gate the share.
    rxManager.add(RequestService.instance.reportVideoShareWechatAction(videoBean.id, videoBean.belongPageSource)
            .subscribe(ShareCountSubscriber()))
    videoShareReport(shareId,videoBean.belongPageSource, 0, videoBean.id, SHARE_TYPE_WECHAT,videoBean.pageCategoryId)
    // Once shown, the dialog must be dismissed on every later exit path.
    val waitDialog = WaitDialog(context)
    waitDialog.show()

    rxManager.add(RequestService.instance.getWechatShareInfo(videoBean.id, pageSource).subscribe(
            object : BaseResponseSubscriber<VideoShareWechatInfo>() {
                // A null response leaves the image path null; inside the callback the raw id and
                // title then fall back to their defaults.
                override fun responseOnNext(t: VideoShareWechatInfo?) {
                    // Inside resourceReady, it is the loaded Bitmap that becomes the thumbnail.
                    loadBitmapByUrl(context, t?.shareImgPath, resourceReady = {
                        val miniProgramObj = WXMiniProgramObject()
                        miniProgramObj.webpageUrl = "http://www.qq.com" // 低版本网页链接
                        miniProgramObj.miniprogramType = if (PrefUtils.getBoolean(context, "wechatShareDevMode", false)) {
                            // Chosen only when the "wechatShareDevMode" preference is true; it
                            // defaults to false.
                            1 // 开发版
                        } else {
                            0 // 正式版
                        }
                        LogUtils.d(SHARE_TAG, "分享小程序 id=${t?.shareWeappRawId}")
                        miniProgramObj.userName = t?.shareWeappRawId ?: "gh_000000000000"     // 小程序原始id
                        var path = "user-videos?id=${videoBean.id}&tp=share" +
                                "&rootPageSource=$pageSource&shareDepth=1&rootLaunchShareId=$shareId" +
                                "&parentShareId=$shareId&shareId=$shareId&shareAppType=13&mid=${MidUtils.getUniqueID(App.get())}"
                        if(videoBean.pageCategoryId > 0){
                            // Appended only for a positive category id, so 0 or negative ids are
                            // left out.
                            path += "&rootPageCategoryId=${videoBean.pageCategoryId}"
                        }
                        val user = currentUser
                        if (user != null) {
                            // Added only when a user is signed in. The finished path is then
                            // URL-encoded as a whole after MINI_PROGRAM_PATH, so e.g.
                            // id=5&tp=share becomes id%3D5%26tp%3Dshare and travels as one
                            // jumpPage value.
                            path += "&su=${user.uid}"
                        }
                        Log.e("_report", "miniProgramObj path=$path")
                        Log.e("_report", "miniProgramObj path=${MINI_PROGRAM_PATH + URLEncoder.encode(path, "UTF-8")}")
                        miniProgramObj.path = MINI_PROGRAM_PATH + URLEncoder.encode(path, "UTF-8")
                        val msg = WXMediaMessage(miniProgramObj)
                        val shareTitle = t?.shareTitle._shareTitle().checkTitle()
                        msg.title = shareTitle
                        msg.description = shareTitle
                        // 逐步降低 JPEG 质量，直到缩略图不超过 127KB
                        val maxSize = 1024 * 127L
                        val thumbBitmap = it
                        val bmpArr = ImageUtil.bitmapToByteArray(thumbBitmap, false)
                        val qualitySize = maxSize
                        var tempKey: Double = bmpArr.size / 1024.0//原始大小(kb)
                        val timeLong = System.currentTimeMillis()
                        var quality = 100
                        var baos: ByteArrayOutputStream = ByteArrayOutputStream()
                        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                        while (tempKey > (qualitySize) / 1024 && quality > 0) {
                            // The limit compares in KB: 1024 * 127L / 1024 is Long division,
                            // giving exactly 127. Each pass drops quality by 1 and re-encodes, so
                            // a 300 KB thumbnail needs as many passes as quality steps until it is
                            // at or under 127 KB or quality reaches 0.
                            quality -= 1
                            // A fresh stream each pass keeps only the latest encoding, which later
                            // becomes thumbData; reusing one stream would append encodings.
                            baos = ByteArrayOutputStream()
                            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                            // Before the first pass tempKey holds the ImageUtil byte size, not the
                            // quality-100 JPEG size; if that is already 127 KB or less the loop is
                            // skipped and the quality-100 JPEG is sent.
                            tempKey = baos.size() / 1024.0
                        }
                        val end = System.currentTimeMillis()
                        val spend = "耗时：" + tempKey + "," + (end - timeLong)
                        println(spend)
                        waitDialog.dismiss()

                        msg.thumbData = baos.toByteArray()
                        val req = SendMessageToWX.Req()
                        req.transaction = ""
                        req.message = msg
                        req.scene = SendMessageToWX.Req.WXSceneSession
                        sWxApi.sendReq(req)
                    }, loadImageFail = {
                        waitDialog.dismiss()
                    })
                }

                // Shows the server message, or the default text when it is null, and closes the
                // dialog.
                override fun responseOnError(message: String?) {
                    super.responseOnError(message)
                    ToastUtil.showToast(message ?: "获取分享信息失败")
                    waitDialog.dismiss()
                }
            }
    ))
}

/**
 * 分享到朋友圈
 */
fun shareVideo2Moment(videoBean: VideoBean,
                      context: Context,
                      payload:String,
                      pageSource:String = "speedApp-category"){
    if (!sWxApi.isWXAppInstalled){
        ToastUtil.showToast("您还未安装微信客户端！")
        return
    }
    // Unlike the friend path, the dialog is shown before the reports are made.
    val waitDialog = WaitDialog(context)
    waitDialog.show()
    rxManager.add(RequestService.instance.reportVideoShareH5Action(videoBean.id, videoBean.belongPageSource)
            .subscribe(ShareCountSubscriber()))
    // Records the action under "videoShareH5", matching the H5 share report above.
    videoActionReport(videoBean, "videoShareH5")
    setShareSuccessEvent(VideoShareMomentsEvent(videoBean.id, payload))
    rxManager.add(RequestService.instance.getMomentShareInfo(videoBean.id, pageSource).subscribe(object : BaseResponseSubscriber<String>() {
        // The dialog is dismissed as soon as the URL arrives, so it is already gone while the
        // cover loads.
        override fun responseOnNext(t: String?) {
            waitDialog.dismiss()
            val videoObj = WXVideoObject()
            // The response string is used directly as the video URL, including when it is null.
            videoObj.videoUrl = t
            // A missing cover gives a null path; the thumbnail is compressed toward a 20 KB
            // target.
            loadBitmapByUrl(context, videoBean.coverImg?.coverImgPath, resourceReady = {
                val msg = WXMediaMessage(videoObj)
                msg.title = videoBean.title._shareTitle().checkTitle()
                msg.description = ""
                msg.thumbData = compressImage(it, 20.0)
                val req = SendMessageToWX.Req()
                req.transaction = ""
                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneTimeline
                sWxApi.sendReq(req)
            }, loadImageFail = {
                waitDialog.dismiss()
            })
        }

        // Same error handling as the friend path: toast the message or default text, then dismiss.
        override fun responseOnError(error: String?) {
            super.responseOnError(error)
            ToastUtil.showToast(error ?: "获取分享信息失败")
            waitDialog.dismiss()
        }
    }))
}

/**
 * Loads the URL asynchronously with Glide as a Bitmap. On failure it shows its own toast before
 * calling loadImageFail, so callers only need cleanup there.
 */
fun loadBitmapByUrl(context:Context, coverUrl:String?, resourceReady:(Bitmap) -> Unit, loadImageFail:() -> Unit){
    Glide.with(context).load(coverUrl).asBitmap()
        .into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                resourceReady.invoke(resource)
            }

            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                ToastUtil.showToast("加载分享图失败！请重试")
                loadImageFail.invoke()
            }
        })
}


/**
 * 压缩分享缩略图
 */
fun compressImage(image: Bitmap, maxKb: Double = 100.0): ByteArray {
    // 首先进行图片像素压缩
    val thumbnailBmp = ImageUtil.getZoomImage(image, maxKb)
    // The size bound comes only from getZoomImage; the JPEG encode below uses quality 100 without
    // a further loop.
    if (thumbnailBmp != null) {
        // 然后进行图片质量的压缩
        val baos = ByteArrayOutputStream()
        thumbnailBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return  baos.toByteArray()
    }
    // The source bitmap is recycled only when no thumbnail was produced; after success it is left
    // to the caller.
    if (!image.isRecycled) {
        image.recycle()
    }
    // Callers then send an empty thumbnail array.
    return ByteArray(0)
}

/**
 * 用于新分享接口
 */
fun share(context: Context, @ShareType shareType: Int,activityShareInfo: ActivityShareInfo){
    // Returns early without WeChat; no dialog is used on this path.
    if (!sWxApi.isWXAppInstalled){
        ToastUtil.showToast("您还未安装微信客户端！")
        return
    }
    // On image failure only the toast from loadBitmapByUrl appears and nothing is sent.
    loadBitmapByUrl(context, activityShareInfo.shareImagePath, resourceReady = {
        val webPage = WXWebpageObject().apply {
            // The link opened from the card is the H5 share URL.
            webpageUrl = activityShareInfo.h5ShareUrl
        }
        val msg = WXMediaMessage(webPage)
        msg.title = activityShareInfo.shareTitle.checkTitle()
        msg.description = activityShareInfo.shareDesc.checkTitle()
        msg.thumbData = compressImage(it, 20.0)

        val req = SendMessageToWX.Req()
        req.transaction = ""
        req.message = msg
        req.scene = if (shareType == SHARE_TYPE_WECHAT) {
            // Only SHARE_TYPE_WECHAT goes to a chat.
            SendMessageToWX.Req.WXSceneSession
        } else {
            // Any other value, including SHARE_TYPE_MOMENT, goes to the timeline.
            SendMessageToWX.Req.WXSceneTimeline
        }
        sWxApi.sendReq(req)
    }, loadImageFail = {

    })
}

/** The extension form MineVideoPushSuccessTipsView calls. */
@JvmName("shareVideoToWechat")
fun VideoBean.shareVideo2Wechat(context: Context, payload: String, pageSource: String) = shareVideo2Wechat(this, context, payload, pageSource)

/**
 * The extension and the top-level function compile to the same JVM signature (VideoBean, Context,
 * String, String), so distinct JvmNames are needed; unlike the top-level form, pageSource has no
 * default here.
 */
@JvmName("shareVideoToMoment")
fun VideoBean.shareVideo2Moment(context: Context, payload: String, pageSource: String) = shareVideo2Moment(this, context, payload, pageSource)
