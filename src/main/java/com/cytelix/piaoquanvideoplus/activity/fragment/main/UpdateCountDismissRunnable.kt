package com.cytelix.piaoquanvideoplus.activity.fragment.main

import com.cytelix.piaoquanvideoplus.bean.ExtData

class UpdateCountDismissRunnable(
    private val callback: VideoListCallback,
    private val extData: ExtData?,
    private val isFromCache: Boolean
) : Runnable {
    /**
     * Started from the fragment's handler to hide the recommend count text.
     */
    override fun run() {
        callback.fragment.updateCountDismissAnimation.start()
    }
}
