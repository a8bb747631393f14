package com.cytelix.piaoquanvideoplus.h5.redpacket

import android.os.Handler
import android.os.Looper
import com.cytelix.piaoquanvideoplus.api.RequestService
import com.cytelix.piaoquanvideoplus.bean.ActivityInfo
import com.cytelix.piaoquanvideoplus.common.rxManager
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber

/**
 * Asks the backend for the red-packet campaign and hands it to runnable (null when the request
 * fails); withHandler posts the runnable to the main looper instead of running it in place.
 */
fun doAfterGetActivityInfo(withHandler: Boolean, runnable: (ActivityInfo?) -> Unit) {
    rxManager.add(RequestService.getInstance().getActivityInfo().subscribe(object : BaseResponseSubscriber<ActivityInfo>() {
        override fun responseOnNext(t: ActivityInfo?) {
            if (withHandler) Handler(Looper.getMainLooper()).post { runnable(t) } else runnable(t)
        }

        override fun responseOnError(message: String?) {
            if (withHandler) Handler(Looper.getMainLooper()).post { runnable(null) } else runnable(null)
        }
    }))
}
