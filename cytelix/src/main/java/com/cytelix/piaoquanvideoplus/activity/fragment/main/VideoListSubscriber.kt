/*
 * Matches a fresh server video list against cached entries and reports the matches through
 * onSuccess, always flagged as from cache; errors go to onFailure. The result keeps the cached
 * order and drops cached videos the server no longer returns, passing each matched server bean to
 * its cache model's syncToVideoBean.
 */
package com.cytelix.piaoquanvideoplus.activity.fragment.main

import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.bean.ExtData
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.database.model.VideoCacheModel
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.util.LogUtils

class VideoListSubscriber(
    private val cached: List<VideoCacheModel>,
    private val onSuccess: (List<VideoBean>?, data: ExtData?, isFromCache: Boolean) -> Unit,
    private val onFailure: (String) -> Unit
) : BaseResponseSubscriber<List<VideoBean>>() {
    override fun responseOnNext(t: List<VideoBean>?) {

    }

    override fun responseOnNext(t: List<VideoBean>?, data: ExtData?) {
        super.responseOnNext(t, data)
        // Keep the cached order, only for videos the server still returns
        val result = arrayListOf<VideoBean>()
        for (item in cached) {
            // Linear search per cached item; with a null response nothing matches and the result
            // is empty.
            val origin = t?.find { it.id == item.videoId }
            if (origin != null) {
                item.syncToVideoBean(origin)
                result.add(origin)
            }
        }
        // The server's preRequestSize overwrites the global threshold that PageSelectListener
        // reads to decide when to load more.
        data?.let { extData ->
            Constants.DEFAULT_PRE_REQUEST_SIZE = extData.preRequestSize
            LogUtils.d(LogUtils.TAG, "preRequestSize:${Constants.DEFAULT_PRE_REQUEST_SIZE}")
        }

        // ExtData is passed on as the server sent it.
        onSuccess.invoke(result, data, true)
    }

    override fun responseOnError(message: String) {
        super.responseOnError(message)
        onFailure.invoke(message)
    }
}
