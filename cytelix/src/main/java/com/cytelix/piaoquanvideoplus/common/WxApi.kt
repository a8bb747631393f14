/*
 * Creates the app's single WeChat API handle when sWxApi is first read, and registers the app id
 * with it before returning it.
 */
package com.cytelix.piaoquanvideoplus.common

import com.cytelix.piaoquanvideoplus.App
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

const val WX_APP_ID = "YOUR_WECHAT_APP_ID"

val sWxApi: IWXAPI by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    initWxApi()
}

fun initWxApi(): IWXAPI {
    val wxApi = WXAPIFactory.createWXAPI(App.get(), WX_APP_ID, true)
    wxApi.registerApp(WX_APP_ID)
    return wxApi
}
