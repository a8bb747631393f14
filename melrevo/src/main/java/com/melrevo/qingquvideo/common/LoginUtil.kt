/*
 * Keeps the signed-in user in a file-level variable loaded from UserDao, and offers WeChat login,
 * login checks, local logout and two server calls. isLogin reads currentUser, and checkLogin opens
 * LoginActivity when isLogin returns false. logout clears the in-memory user and the stored user
 * before posting LogoutEvent, so listeners see the cleared state. reportLogout and clearLogout
 * read currentUser's token, so once logout has run they send an empty token.
 */
package com.melrevo.qingquvideo.common

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.base.App
import com.melrevo.qingquvideo.database.dao.UserDao
import com.melrevo.qingquvideo.database.model.UserModel
import com.melrevo.qingquvideo.event.user.LogoutEvent
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.LoginActivity
import com.melrevo.qingquvideo.util.MidUtils
import com.melrevo.qingquvideo.util.ToastUtil
import org.greenrobot.eventbus.EventBus
import java.util.Calendar
import java.util.Date
import kotlin.LazyThreadSafetyMode

/**
 * Built on first use under a synchronized lazy, so every caller shares one registered IWXAPI
 * instance.
 */
val sWxApi: IWXAPI by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    initWxApi()
}

/**
 * Read from UserDao once, when this file is first loaded; logout sets it back to null.
 */
var currentUser: UserModel? = UserDao.getCurrentUser()

fun initWxApi(): IWXAPI {
    val wxApi = WXAPIFactory.createWXAPI(App.get(), "YOUR_WECHAT_APP_ID", true)
    wxApi.registerApp("YOUR_WECHAT_APP_ID")
    return wxApi
}

fun isLogin(): Boolean {
    // A user whose accessToken is null or empty counts as logged out.
    return currentUser != null && !TextUtils.isEmpty(currentUser?.accessToken)
}

fun checkLogin(context: Context): Boolean {
    if (!isLogin()) {
        //未登录
        context.startActivity(Intent(context, LoginActivity::class.java))
        return false
    }
    return true
}

fun clearLogout(logoutResult: (Boolean) -> Unit) {
    val midUtils = MidUtils.getUniqueID(App.get())
    // Unique for each call: current millis plus the device id, for example mock-123-<id>.
    val testOpenId = "mock-${System.currentTimeMillis()}-$midUtils"
    val linkTime = System.currentTimeMillis()

    val calendar = Calendar.getInstance()
    calendar.time = Date()
    // The modify time is set thirty years after now, in epoch millis.
    calendar.add(Calendar.YEAR, 30)
    val modifyTime = calendar.time.time
    val adSecret = "YOUR_AD_SECRET"
    val accessToken = currentUser?.accessToken ?: ""
    rxManager.add(
            UserService.getInstance().addMockData("UNION_ID", midUtils, testOpenId, linkTime, modifyTime, adSecret, accessToken)
                    .subscribe(object : BaseResponseSubscriber<Boolean>(true) {
                        override fun responseOnNext(t: Boolean) {
                            logoutResult.invoke(t)
                        }

                        // A failure reaches the caller as false after the base class handles the
                        // message.
                        override fun responseOnError(message: String) {
                            super.responseOnError(message)
                            logoutResult.invoke(false)
                        }
                    })
    )
}

fun login() {
    // The toast does not return early, so the auth request below is sent either way.
    if (!sWxApi.isWXAppInstalled) {
        ToastUtil.showToast("您还未安装微信客户端！")
    }
    val req = SendAuth.Req()
    req.scope = "snsapi_userinfo"
    req.state = "app_wechat"
    sWxApi.sendReq(req)
}

fun logout() {
    currentUser = null
    UserDao.clearCurrentUser()
    EventBus.getDefault().post(LogoutEvent())
}

fun reportLogout() {
    rxManager.add(
            UserService.getInstance().userLogout(currentUser?.accessToken ?: "")
                    .subscribe(object : BaseResponseSubscriber<String>() {
                        // The response body is ignored.
                        override fun responseOnNext(t: String) {
                        }
                    })
    )
}
