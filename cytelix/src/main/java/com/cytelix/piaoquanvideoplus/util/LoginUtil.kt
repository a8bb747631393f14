/*
 * Keeps the signed-in user in process-wide state and gates actions on it. doAfterLogin and
 * doAfterBindPhone run a callback at once when the user is logged in or has a phone number;
 * otherwise they open the login screen or bind-phone popup and park the callback in loginCallback
 * or bindPhoneCallBack for later. Logout and the virtual-account switch both report the old token
 * first, then rewrite currentUser, the user table and the fake-account preferences. The rest
 * builds the agreement dialog, refreshes phone number and status from the server, and persists
 * consent.
 */
package com.cytelix.piaoquanvideoplus.util

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View

import com.lxj.xpopup.XPopup
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.CommonWebViewActivity
import com.cytelix.piaoquanvideoplus.activity.user.LoginActivity
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.bean.FakeUserAccount
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR
import com.cytelix.piaoquanvideoplus.common.PROTOCOL_ADDR_USER
import com.cytelix.piaoquanvideoplus.common.LogoutEvent
import com.cytelix.piaoquanvideoplus.common.resetPreferences
import com.cytelix.piaoquanvideoplus.common.rxManager
import com.cytelix.piaoquanvideoplus.common.sWxApi
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.database.dao.UserDao
import com.cytelix.piaoquanvideoplus.database.model.UserModel
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.view.CommonTipsDialog
import com.cytelix.piaoquanvideoplus.view.popwindow.BindPhoneWindow
import com.tencent.mm.opensdk.modelmsg.SendAuth

import java.util.Calendar
import java.util.Date

import org.greenrobot.eventbus.EventBus

/**
 * Loaded once from UserDao on first use of this file's state; the functions below read and replace
 * it directly, and logout sets it to null.
 */
var currentUser: UserModel? = UserDao.getCurrentUser()

/**
 * Single slot: each doAfterLogin call made while logged out overwrites it, so an earlier waiting
 * action is dropped; the no-op default makes invoking it harmless when nothing waits.
 */
var loginCallback: (() -> Unit) = {}
/**
 * Same single-slot rule as loginCallback, filled by doAfterBindPhone while the bind-phone popup is
 * shown.
 */
var bindPhoneCallBack: (() -> Unit) = {}
var loginPageSource: String = ""
/**
 * Last value fetched by getCurrentUserStatus; it starts at 1, which isUserStatusValid accepts, so
 * the user counts as valid until a fetch says otherwise.
 */
private var userStatus = 1

/**
 * A user record with a null or empty access token still counts as logged out.
 */
fun isLogin(): Boolean {
    return currentUser != null
            && !TextUtils.isEmpty(currentUser?.accessToken)
}

fun doAfterLogin(context: Context, afterLoginCallBack: (() -> Unit)) {
    doAfterLogin(context, "", false, "", afterLoginCallBack)
}

/**
 * When logged out the action does not run here; it waits in loginCallback until the login flow
 * invokes it.
 */
fun doAfterLogin(context: Context, toast: String, isTabLogin: Boolean, pageSource: String, afterLoginCallBack: (() -> Unit)) {
    if (!isLogin()) {
        LoginActivity.launchActivity(context, true, toast, isTabLogin, pageSource)
        loginCallback = {
            afterLoginCallBack()
        }
    } else {
        afterLoginCallBack()
    }
}

fun doAfterLogin(context: Context, toast: String, afterLoginCallBack: (() -> Unit)) {
    doAfterLogin(context, toast, false, "speedApp-fastLogin", afterLoginCallBack)
}

/**
 * A blank or whitespace-only phone number counts as unbound.
 */
fun isBindPhone(): Boolean {
    val phoneNumber = currentUser?.phoneNumber
    return !(currentUser == null || phoneNumber.isNullOrBlank())
}

/**
 * Checks only the phone number, not login: with no current user the number is null, so the bind
 * popup is still shown.
 */
fun doAfterBindPhone(context: Context, afterBindPhoneCallBack: () -> Unit) {
    val phoneNumber = currentUser?.phoneNumber
    if (phoneNumber.isNullOrBlank()) {
        XPopup.Builder(context)
                .moveUpToKeyboard(false)
                .asCustom(BindPhoneWindow(context))
                .show()
        bindPhoneCallBack = {
            afterBindPhoneCallBack()
        }
    } else {
        afterBindPhoneCallBack()
    }
}


/**
 * 微信登录
 */
fun login(pageSource: String = "") {
    if (!sWxApi.isWXAppInstalled) {
        ToastUtil.showToast("您还未安装微信客户端！")
    }
    // Kept in a global because the auth result arrives later, outside this call.
    loginPageSource = pageSource
    val req = SendAuth.Req()
    req.scope = "snsapi_userinfo"
    req.state = "app_wechat"
    sWxApi.sendReq(req)
}

/**
 * Fire-and-forget: the reply is ignored, and with no user an empty token is sent.
 */
fun reportLogout() {
    rxManager.add(
            UserService.getInstance()
                    .userLogout(currentUser?.accessToken ?: "")
                    .subscribe(object : BaseResponseSubscriber<String>() {
                        override fun responseOnNext(t: String) = Unit
                    }))
}

/**
 * 退出登录
 */
fun logout() {
    Log.e("LoginUtil", "logout")
    // Must run before currentUser is cleared, since the token is read from it when the request is
    // built.
    reportLogout()
    currentUser = null
    UserDao.clearCurrentUser()
    clearFakeAccount()
    EventBus.getDefault().post(LogoutEvent())
    VideoUploadManager.clearAllUpload();
}

fun clearFakeAccount(){

    // Acts only when the flag is set, so after a normal login it changes nothing.
    if(PrefUtils.getBoolean(App.get(), "IS_FAKE_ACCOUNT", false)){
        PrefUtils.putBoolean(App.get(), "IS_FAKE_ACCOUNT",false)
        PrefUtils.putString(App.get(), "FAKE_ACCOUNT_MID", "")
        MidUtils.clearMemoryMid()

    }
}

fun fakeAccount(context: Context){
    // Uploads are cleared before the request, so they are gone even if creating the virtual user
    // fails.
    VideoUploadManager.clearAllUpload();
    rxManager.add(
            UserService.getInstance()
                    .generateVirtualUser()
                    .subscribe(object : BaseResponseSubscriber<FakeUserAccount>(true) {
                        override fun responseOnNext(t: FakeUserAccount) {
                            // Reports logout of the real token while currentUser still holds it,
                            // before its fields are overwritten below.
                            reportLogout()

                            val user: UserModel? = currentUser
                            // With no current user nothing is applied: no preferences, toast or
                            // database write.
                            if (user != null) {

                                // The old row is removed and the same object, now carrying the
                                // virtual identity, is written back by updateCurrentUser.
                                UserDao.clearCurrentUser()

                                user.accessToken = t.token
                                user.uid = t.uid
                                user.nickName = t.nickName
                                user.avatarUrl = t.avatarUrl
                                // An empty number makes isBindPhone false, so doAfterBindPhone
                                // will prompt on this account.
                                user.phoneNumber = ""
                                MidUtils.clearMemoryMid()// clear memory mid when switch account
                                PrefUtils.putBoolean(context, "IS_FAKE_ACCOUNT", true)
                                PrefUtils.putString(context, "FAKE_ACCOUNT_MID", t.mid)

                                Log.e("LoginUtil", PrefUtils.getBoolean(context, "IS_FAKE_ACCOUNT", false).toString())

                                UserDao.updateCurrentUser(user)

                                resetPreferences(context)
                                ToastUtil.showToast("虚拟账号创建成功")
                                App.get().isRequestingPermissions = true
                                // The flag drops back to false one second later via a task posted
                                // to this thread's looper.
                                Handler().postDelayed({
                                    App.get().isRequestingPermissions = false
                                }, 1000)
                            }
                        }
                    })
    )

}

fun clearLogout(logoutResult: (Boolean) -> Unit){
    val imei = MidUtils.getUniqueID(App.get())
    val helpString = "mock-" + System.currentTimeMillis() + "-" + imei
    // A second clock read, so it can differ by a few milliseconds from the one inside helpString.
    val helpString2 = System.currentTimeMillis()
    val calendar = Calendar.getInstance()
    calendar.time = Date()
    // Calendar years are added, so a call at 1,000,000,000,000 ms gives roughly 1,946,700,000,000
    // ms as times.
    calendar.add(Calendar.YEAR, 30)
    val time = calendar.time
    val times = time.time
    val accessToken = currentUser?.accessToken ?: ""
    rxManager.add(UserService.getInstance()
            .addMockData("UNION_ID", imei, helpString, helpString2, times, "YOUR_MOCK_DATA_SECRET", accessToken)
            .subscribe(object : BaseResponseSubscriber<Boolean>(true) {
                override fun responseOnNext(t: Boolean) {
                   logoutResult(t)
                }

                // Reports false on error, so the caller gets an answer either way.
                override fun responseOnError(message: String) {
                    super.responseOnError(message)
                    logoutResult(false)
                }
            }))
}

/**
 * 显示登录协议弹窗
 */
fun showProtocolDialog(context: Context, agree: () -> Unit, dissAgree: () -> Unit, cancelable: Boolean = true) {
    // Span ranges below are measured from these same pieces: if info has 60 chars and
    // softwareProtocol 6, the first link covers 60 to 66 and the second starts at 67, after the
    // one-character joiner.
    val info = "感谢您选择" + context.getString(R.string.app_name) + "APP\n我们非常重视您的个人信息安全和隐私保护。依据最新法律要求，使用我们的产品前，请仔细阅读并同意"
    val softwareProtocol = context.getString(R.string.software_protocol)
    val userProtocol = context.getString(R.string.user_protocol)
    val content = info + softwareProtocol + "和" + userProtocol + "，以便我们向您提供更优质的服务！" + "\n\n" + "我们承诺将尽全力保护您的个人信息及合法权益，再次感谢您的信任！"

    val spannableString = SpannableString(content)
    spannableString.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            CommonWebViewActivity.launchActivity(context, "", PROTOCOL_ADDR)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.LTGRAY
            ds.isUnderlineText = false
        }
    }, info.length, (info + softwareProtocol).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    // Each link gets a ClickableSpan plus a colour span over the identical range.
    spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#08B706")), info.length, (info + softwareProtocol).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    spannableString.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            CommonWebViewActivity.launchActivity(context, "", PROTOCOL_ADDR_USER)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.LTGRAY
            ds.isUnderlineText = false
        }
    }, (info + softwareProtocol + "和").length, (info + softwareProtocol + "和" + userProtocol).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#08B706")), (info + softwareProtocol + "和").length, (info + softwareProtocol + "和" + userProtocol).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    val builder = CommonTipsDialog(context)
    builder.setTitle("服务协议与隐私政策")
    builder.setCancel("不同意") {
        dissAgree.invoke()
    }
    builder.setConfirm("同意并继续") {
        agree.invoke()
    }
    builder.show()
    builder.setCancelTextColor("#999999")
    builder.setContentSpannableString(spannableString)

    // When not cancelable, back press and outside touches cannot dismiss it, leaving only the two
    // buttons.
    if (!cancelable) {
        builder.setCancelable(false)
        builder.setCanceledOnTouchOutside(false)
    }
}

/**
 * Copies only the phone number from the reply into the current user and saves it; other fields of
 * the reply are ignored.
 */
fun syncLoginInfo() {
    if (currentUser != null) {
        rxManager.add(
                UserService.getInstance().getBaseUserInfo(currentUser!!.uid)
                        .subscribe(object : BaseResponseSubscriber<UserModel>() {
                            override fun responseOnNext(t: UserModel) {
                                // Reads currentUser at reply time, so if it became null meanwhile
                                // the assignment is skipped.
                                currentUser?.phoneNumber = t.phoneNumber
                                UserDao.updateCurrentUser(currentUser)
                            }
                        }))
    }
}

/**
 * Only status values 1 and 4 pass.
 */
fun isUserStatusValid(): Boolean {
    return userStatus == 1 || userStatus == 4
}

/**
 * Returns nothing; userStatus changes only when the reply arrives, so isUserStatusValid sees the
 * old value until then.
 */
fun getCurrentUserStatus() {
    if (currentUser != null) {
        rxManager.add(
                UserService.getInstance().getUserStatus(currentUser!!.uid)
                        .subscribe(object : BaseResponseSubscriber<Int>() {
                            override fun responseOnNext(t: Int) {
                                userStatus = t
                            }
                        }))
    }
}

/**
 * Backed by a preference, so consent survives restarts and defaults to false.
 */
var isAgreeProtocol: Boolean
    get() {
    return PrefUtils.getBoolean(App.get(), "LOGIN_AGREEMENT", false)
}
    set(isAgree) {
    PrefUtils.putBoolean(App.get(), "LOGIN_AGREEMENT", isAgree)
}

/**
 * Re-read on each access, so the icon follows the latest saved consent.
 */
val agreeIconRes: Int
    get() {
    return if (isAgreeProtocol) R.mipmap.icon_login_agree else R.mipmap.icon_login_disagree
}
