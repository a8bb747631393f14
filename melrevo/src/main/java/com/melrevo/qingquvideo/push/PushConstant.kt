package com.melrevo.qingquvideo.push

import android.content.Context
import android.content.Intent
import android.util.Log
import com.melrevo.qingquvideo.api.UserService
import com.melrevo.qingquvideo.common.rxManager
import com.melrevo.qingquvideo.http.BaseResponseSubscriber
import com.melrevo.qingquvideo.ui.MainActivity

/**小米渠道推送AppId*/
const val XIAO_MI_PUSH_APPID = "YOUR_XIAOMI_PUSH_APP_ID"
/**小米渠道推送AppKey*/
const val XIAO_MI_PUSH_APPKEY = "YOUR_XIAOMI_PUSH_APP_KEY"
/**华为推送AppId*/
const val HUAWEI_PUSH_APPID = "YOUR_HUAWEI_PUSH_APP_ID"

const val PUSH_TAG = "pushTag"

fun pushLog(log: String) {
    Log.e(PUSH_TAG, log)
}

/**
 * Logs the intent URI that a vivo push sets up to open a video on the main screen.
 */
fun generateVivoPushUri(context: Context) {
    val intent = Intent(context, MainActivity::class.java)
        .putExtra("fromRouter", true)
        .putExtra("pushType", 1)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    pushLog("generateVivoPushUri = ${intent.toUri(Intent.URI_INTENT_SCHEME)}")
}

/**
 * Sends a push service's registration id ([brand] says which service) to the backend.
 */
fun savePushToken(brand: String, token: String?) {
    if (token == null) return
    pushLog("savePushToken brand = $brand , token = $token")
    rxManager.add(UserService.getInstance().pushTokenAddOrUpdate(brand, token)
        .subscribe(object : BaseResponseSubscriber<String>() {
            override fun responseOnNext(t: String?) {
            }
        }))
}
