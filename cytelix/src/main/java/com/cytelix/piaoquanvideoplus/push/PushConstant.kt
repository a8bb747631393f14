/*
 * Holds push-channel credentials and brand tags, keeps the last push token and its brand in
 * top-level mutable state, and sends tokens and push events to the server through UserService.
 * getHuaweiPushToken fetches a token on a background thread and passes it to savePushToken, which
 * records it in sPushRegisterId and sPushBrandType before uploading it. pushActionReport uploads
 * action reports the same way. The two generate functions only build an intent and log its URI
 * form.
 */
package com.cytelix.piaoquanvideoplus.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.huawei.hms.aaid.HmsInstanceId
import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.common.rxManager
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.addWaitMidRequest
import kotlin.concurrent.thread

/**小米渠道推送AppId*/
public const val XIAO_MI_PUSH_APPID = "YOUR_XIAOMI_PUSH_APP_ID"
/**小米渠道推送AppKey*/
public const val XIAO_MI_PUSH_APPKEY = "YOUR_XIAOMI_PUSH_APP_KEY"
/**Oppo渠道推送AppKey*/
public const val OPPO_PUSH_APPKEY    = "YOUR_OPPO_PUSH_APP_KEY"
/**Oppo渠道推送AppSecretID*/
public const val OPPO_PUSH_APPSECRET = "YOUR_OPPO_PUSH_APP_SECRET"
/**华为渠道推送AppId*/
public const val HUAWEI_PUSH_APPID   = "YOUR_HUAWEI_PUSH_APP_ID"

/**
 * Brand tags are stored in sPushBrandType and sent as the brand argument; within this file, only
 * PUSH_BRAND_HW_TYPE is passed.
 */
public const val PUSH_BRAND_XIAOMI_TYPE = "XM_TYPE"
public const val PUSH_BRAND_VIVO_TYPE = "VIVO_TYPE"
public const val PUSH_BRAND_OPPO_TYPE = "OP_TYPE"
public const val PUSH_BRAND_HW_TYPE = "HW_TYPE"

/**
 * savePushToken overwrites both on every call, before any token check, so a null or empty token
 * replaces the previous value.
 */
var sPushBrandType: String = ""
var sPushRegisterId: String? = ""

public const val PUSH_TAG = "pushTag"
public fun pushLog(log: String) { Log.e(PUSH_TAG, log)
}

/**
 * Builds a view intent for the push router with type and targetId as extras and logs its
 * intent-scheme URI; the intent is neither started nor returned.
 */
public fun generateHuaweiPushUri() {
    val action = "pushscheme://com.cytelix/pushrouter?"
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(action)
    intent.putExtra("type", 1)
    intent.putExtra("targetId", "690880")
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

    pushLog("generateHuaweiPushUri = ${intent.toUri(Intent.URI_INTENT_SCHEME)}")

}

/**
 * Unlike the Huawei variant, this targets PushRouterActivity explicitly and carries type and
 * targetId in the URI query instead of extras.
 */
public fun generateVivoPushUri(context: Context) {
    val action = "pushscheme://com.cytelix/pushrouter?targetId=711714&type=1"
    val intent = Intent(context, PushRouterActivity::class.java)
    intent.data = Uri.parse(action)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    pushLog("generateVivoPushUri = ${intent.toUri(Intent.URI_INTENT_SCHEME)}")
}

public fun savePushToken(brand: String, token: String?) {
    sPushRegisterId = token
    sPushBrandType = brand

    // While permissions are being requested, a non-empty token is uploaded inside
    // addWaitMidRequest; otherwise any non-null token is uploaded at once. For example, an empty
    // token with isRequestingPermissions true falls to the else branch and is still uploaded.
    if(App.get().isRequestingPermissions && !TextUtils.isEmpty(token)) {
        addWaitMidRequest {
            pushLog("savePushToken brand = $brand , token = $token")
            // token!! holds because isEmpty already rejected null.
            rxManager.add(UserService.getInstance()
                    .pushTokenAddOrUpdate(brand, token!!)
                    .subscribe(object : BaseResponseSubscriber<String>() {
                        override fun responseOnNext(t: String?) {
                        }
                    }))
        }
    } else if(null != token){
        pushLog("savePushToken brand = $brand , token = $token")
        rxManager.add(UserService.getInstance()
                .pushTokenAddOrUpdate(brand, token)
                .subscribe(object : BaseResponseSubscriber<String>() {
                    override fun responseOnNext(t: String?) {
                    }
                }))
    }
}

/**
 * pushReportType defaults to "click"; the response body is ignored.
 */
public fun pushActionReport(pushId: Int, pushTargetType: Int, pushBrand: String, pushTargetId: String, pushReportType: String = "click") {
    rxManager.add(UserService.getInstance()
                            .pushActionReport(pushId,pushTargetType, pushBrand, pushTargetId, pushReportType)
                            .subscribe(object : BaseResponseSubscriber<String>() {
                                override fun responseOnNext(t: String?) {
                                }
                            }))
}

public fun getHuaweiPushToken(activity: Activity) {
    // getToken runs on a new non-daemon thread, so savePushToken is called from that thread.
    thread(isDaemon = false) {
        try {
            // 输入appId和tokenScope获取token
            // 对于Push Kit，tokenScope要求设置为"HCM"
            val instance: HmsInstanceId = HmsInstanceId.getInstance(activity)
            val appId: String = HUAWEI_PUSH_APPID
            // Push Kit requires the "HCM" token scope.
            val token: String? = instance.getToken(appId, "HCM")

            // A null or empty token is skipped, so the stored token is left unchanged.
            if(!TextUtils.isEmpty(token)) {
                savePushToken(PUSH_BRAND_HW_TYPE, token)
            }
        } catch (e: Exception) {
            // Failures are only logged; there is no retry.
            pushLog("getToken exception : $e")
            e.printStackTrace()
        }
    }
}
