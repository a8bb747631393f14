package com.cytelix.piaoquanvideoplus.common

import com.cytelix.piaoquanvideoplus.activity.fragment.main.ShareCount
import com.cytelix.piaoquanvideoplus.api.CommonService
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.EmptyResponseSubscriber
import org.greenrobot.eventbus.EventBus

/** The reports the screens send through CommonService and RequestService. */
data class BizTypeAndObjectType(val bizType: String, val objectType: String)

data class BusinessType(val businessType: String)

data class FollowExtParams(val relatedUid: Int = 0, val videoId: Int = 0)

data class ExtParams(val clickId: String = "")

fun bizTypeAndObjectTypeReport(bizTypeAndObjectType: BizTypeAndObjectType, extParams: Any? = null, pageSource: String = "") {
    rxManager.add(CommonService.getInstance().commonReport(70, 110, bizTypeAndObjectType, extParams, pageSource)
        .subscribe(EmptyResponseSubscriber()))
}

fun bizTypeAndObjectTypeReport(source: String, type: BizTypeAndObjectType, ext: Any? = null) =
    bizTypeAndObjectTypeReport(type, ext, source)

/** A share of this app's user starts a chain: one id for the root, the parent and the share, at depth parentDepth + 1. */
fun videoShareReport(shareId: String, pageSource: String, parentDepth: Int, videoId: Int, type: Int, pageCategoryId: Int) {
    rxManager.add(RequestService.getInstance().videoShareReport(shareId, shareId, shareId, shareId, pageSource, parentDepth + 1, videoId, type, pageCategoryId)
        .subscribe(EmptyResponseSubscriber()))
}

/** A share the server counts (WeChat, Moments) was reported: Mine's 分享 N reloads. */
class ShareCountSubscriber : BaseResponseSubscriber<String>() {
    override fun responseOnNext(t: String?) = EventBus.getDefault().post(ShareCount(1))
}

fun videoActionReport(videoBean: VideoBean, businessType: String) {
    rxManager.add(RequestService.getInstance().videoActionReport(videoBean.id, videoBean.belongPageSource, businessType, videoBean.recommendId,
        videoBean.recommendLogVO, videoBean.abInfoData, pageCategoryId = videoBean.pageCategoryId).subscribe(EmptyResponseSubscriber()))
}

fun httpFetchReport(type: String, url: String, cost: Int = 0, pageSource: String = "") {
    rxManager.add(CommonService.getInstance().commonReport(70, 120, mapOf("type" to type, "url" to url, "cost" to cost), null, pageSource)
        .subscribe(EmptyResponseSubscriber()))
}

fun playerEventReport(pageSource: String, event: String, value: Int) {
    rxManager.add(CommonService.getInstance().commonReport(70, 130, mapOf("event" to event, "value" to value), null, pageSource)
        .subscribe(EmptyResponseSubscriber()))
}

fun buttonClickReport(pageSource: String, buttonType: String, buttonStatus: Int, extParams: Any?) {
    rxManager.add(CommonService.getInstance().buttonClickReport(pageSource, buttonType, buttonStatus, extParams)
        .subscribe(EmptyResponseSubscriber()))
}

/** Whether a favourite changed since the Mine tab last loaded its lists. */
var hasFavoriteAction: Boolean = false

val favoriteRxManager: com.cytelix.piaoquanvideoplus.http.RxManager by lazy { com.cytelix.piaoquanvideoplus.http.RxManager() }

/** The getter-form callers of rxManager (VideoCategory.kt) use. */
fun getRxManager() = rxManager

/** The video was seen in a list. */
fun videoViewReport(videoBean: VideoBean) {
    rxManager.add(RequestService.getInstance().videoViewReport(videoBean.id, videoBean.belongPageSource, recommendId = videoBean.recommendId,
        recommendLogVO = videoBean.recommendLogVO, abInfoData = videoBean.abInfoData, pageCategoryId = videoBean.pageCategoryId).subscribe(EmptyResponseSubscriber()))
}
