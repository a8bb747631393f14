/*
 * Holds the app's one shared video proxy cache server, starts background pre-downloads through it,
 * and fetches the server config flag that gates those pre-downloads. videoProxyPreload runs only
 * while App.enablePlayerProxy is true. getSysConfig sets that flag from the config response, so
 * whether a preload runs depends on whether that response has arrived and what it held.
 */
package com.cytelix.piaoquanvideoplus.videoproxy

import android.text.TextUtils
import android.util.Log

import com.cytelix.piaoquanvideoplus.App
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.SysConfig
import com.cytelix.piaoquanvideoplus.common.getRxManager
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.videocache.HttpProxyCacheServer
import com.cytelix.videocache.HttpProxyCacheServerClients
import com.cytelix.videocache.HttpProxyCacheServerM3u8Clients

/**
 * SYNCHRONIZED lazy means whichever thread touches this first, including a preload thread, builds
 * the single server, and every later caller shares it.
 */
val videoProxyInstance: HttpProxyCacheServer  by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    HttpProxyCacheServer(App.instance)
}

fun videoProxyPreload(url : String?){
    if (!TextUtils.isEmpty(url) && App.enablePlayerProxy) {
        // Each call starts its own thread, so repeated calls for the same URL run their
        // pre-downloads concurrently.
        Thread{
            try {
                if (url != null) {
                    // The path is chosen by substring match: "a.mp4?x=1" takes the mp4 branch, a
                    // URL containing both markers also goes here, and one with neither does
                    // nothing.
                    if (url.contains(".mp4")) {
                        val proxyCacheServerClients: HttpProxyCacheServerClients = videoProxyInstance.getClients(url)
                        proxyCacheServerClients.startPreDownload()
                    } else if (url.contains(".m3u8")) {
                        val proxyCacheServerM3u8Clients: HttpProxyCacheServerM3u8Clients = videoProxyInstance.getM3u8Clients(url)
                        proxyCacheServerM3u8Clients.processPreDownload()
                    }
                }
            }catch (exception : Exception){
                exception.printStackTrace()
            }
        }.start()

    }

}

fun getSysConfig(){
    Log.e("playerEventReport","getSysConfig")
    getRxManager().add(RequestService.getInstance()
        .getConfig()
        .subscribe(object : BaseResponseSubscriber<SysConfig>() {
            override fun responseOnNext(t: SysConfig) {
                Log.e("playerEventReport","getSysConfig appPlayerProxyEnable = ${t.appPlayerProxyEnable}")
                // Any value other than 1, such as 0 or 2, turns preloading off.
                App.enablePlayerProxy = t.appPlayerProxyEnable == 1

            }

        }))

}
