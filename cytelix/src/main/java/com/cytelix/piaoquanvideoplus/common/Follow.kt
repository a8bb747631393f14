/*
 * Gates following and subscribing to a user behind login, then posts the new state on EventBus
 * before sending the request through UserService. Each request's subscription is added to one
 * shared, lazily created RxManager. Response bodies are ignored, so listeners rely on the event
 * posted up front. Subscribing also shows a SubscribeWindow popup. When it is dismissed, the code
 * may prompt the user to enable push notifications.
 */
package com.cytelix.piaoquanvideoplus.common

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.SimpleCallback
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.EmptyResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.player.GsyVideoStatusManager
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.view.popwindow.PushOpenWindow
import com.cytelix.piaoquanvideoplus.view.popwindow.SubscribeWindow
import org.greenrobot.eventbus.EventBus
import kotlin.LazyThreadSafetyMode

/**
 * followed is the current state: true runs the unfollow path and false runs the follow path.
 * Either way, the posted FollowedEvent carries the opposite value.
 */
fun follow(
    context: Context,
    targetUid: Int,
    followed: Boolean,
    pageSource: String = "",
    notSendEvent: Boolean = false,
    followFrom: String = FOLLOW_FROM_BUTTON,
    relatedUid: Int = 0,
    videoId: Int = 0
) {
    // The login prompt wording is built from followed, and the work itself runs inside the
    // doAfterLogin block.
    doAfterLogin(context, "登录后即可${if (followed) "取消关注" else "关注"}") {
        if (!followed) {
            // notSendEvent only suppresses the event on the follow path; the unfollow branch
            // always posts.
            if (!notSendEvent) EventBus.getDefault().post(FollowedEvent(targetUid, true))
            // relatedUid is sent only when following; unfollowing builds FollowExtParams from
            // videoId alone and leaves the other fields at their defaults.
            val followExtParams = FollowExtParams(relatedUid, videoId)
            followRxManager.add(
                UserService.getInstance().followUser(
                    targetUid,
                    pageSource,
                    followFrom,
                    followExtParams
                ).subscribe(object : BaseResponseSubscriber<String>() {
                    // Left empty because the UI state was already pushed through the event before
                    // the request.
                    override fun responseOnNext(t: String) {

                    }

                })
            )

        } else {
            EventBus.getDefault().post(FollowedEvent(targetUid, false))
            val followExtParams = FollowExtParams(
                videoId = videoId,
            )
            followRxManager.add(
                UserService.getInstance().unFollowUser(targetUid, pageSource, followExtParams).subscribe(
                    object : BaseResponseSubscriber<String>() {
                        override fun responseOnNext(t: String) {

                        }

                    }
                )
            )
        }

    }
}

/**
 * Only subscribeStatus == 1 counts as subscribed; any other value, such as 0 or 2, takes the
 * subscribe branch.
 */
fun subscribeUser(context: Context, targetUid: Int, subscribeStatus: Int, pageSource: String = "", videoId: Int = 0) {
    doAfterLogin(context, "登录后即可${if (subscribeStatus == 1) "取消订阅" else "订阅"}") {
        if (subscribeStatus == 1) {
            EventBus.getDefault().post(UserSubscribeEvent(targetUid, 0))
            // The success toast appears before the unsubscribe request is even sent.
            ToastUtil.showToast("取消订阅成功")
            followRxManager.add(
                UserService.getInstance().unsubscribeUser(targetUid, pageSource, mapOf("videoId" to videoId))
                    .subscribe(EmptyResponseSubscriber())
            )
        } else {
            EventBus.getDefault().post(UserSubscribeEvent(targetUid, 1))
            followRxManager.add(
                UserService.getInstance().subscribeUser(targetUid, pageSource, mapOf("videoId" to videoId))
                    .subscribe(EmptyResponseSubscriber())
            )
            // 显示订阅窗口，关闭后在需要时提示开启推送
            XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .hasShadowBg(false)
                .setPopupCallback(object : SimpleCallback() {
                    override fun onDismiss() {
                        super.onDismiss()
                        val gsyVideoStatusManager = GsyVideoStatusManager.instance()
                        // The push prompt opens only when playback is not full screen and
                        // notifications are disabled for the app. During full-screen playback,
                        // dismissing does nothing further.
                        if (!gsyVideoStatusManager.isFullScreen
                            && !NotificationManagerCompat.from(context).areNotificationsEnabled()
                        ) {
                            XPopup.Builder(context)
                                .moveUpToKeyboard(false)
                                .asCustom(PushOpenWindow(context))
                                .show()
                        }
                    }

                })
                .asCustom(SubscribeWindow(context))
                .show()
        }
    }
}

/**
 * These values are passed as followFrom, and follow defaults to the button one.
 */
const val FOLLOW_FROM_BUTTON = "followButton"
const val FOLLOW_FROM_CARD = "followCard"
const val FOLLOW_FROM_CARD_RECOMMEND = "followCardRecommend"

/**
 * Both functions share this one manager, built on first access under synchronized lazy
 * initialization.
 */
val followRxManager: RxManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    RxManager()
}
