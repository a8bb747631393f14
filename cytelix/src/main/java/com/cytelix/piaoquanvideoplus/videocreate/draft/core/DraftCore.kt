package com.cytelix.piaoquanvideoplus.videocreate.draft.core

import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.http.BaseResponseSubscriber
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.draft.ReportDraftExtParams
import retrofit2.Response

/** The draft reports (analytics). */
enum class PushItem {
    MATERIAL_DRAFT_UPLOAD_START, MATERIAL_DRAFT_UPLOAD_SUCCEED, MATERIAL_DRAFT_DOWNLOAD_START,
    MATERIAL_DRAFT_DOWNLOAD_SUCCEED, SEE_DRAFT_ITEM, CLICK_IN_MY_DRAFT_CRREATE_POPUP
}

/** Reports a draft event; there is no report endpoint, so it is written to the log. */
fun pushDraftLog(item: PushItem, extParams: ReportDraftExtParams? = null) {
    LogUtils.d("pushDraftLog", "$item $extParams")
}

/** The user's number of drafts on the server (0 when it can't be had), on the main thread. */
fun getDraftCount(callback: (count: Int) -> Unit) {
    DraftService.instance.countUserDraftbox().subscribe(object : BaseResponseSubscriber<Int>() {
        override fun responseOnNext(t: Int?) {
            callback(t ?: 0)
        }

        override fun responseOnError(message: String?) {
            callback(0)
        }
    })
}

/**
 * The payload of a synchronous answer: null for no answer; throws when the request failed (HTTP) or the
 * backend answered an error code.
 */
fun <T> Response<CoreResponse<T>>?.checkResponseAvailable(tag: String = ""): T? {
    if (this == null) return null
    if (!isSuccessful) throw IllegalStateException("$tag http ${code()}")
    return body()?.result
}

/** Re-encodes a video the decoder can't open to a 16-aligned size; 0 on success. */
fun startFixVideo(videoInfo: Any?, srcPath: String, dstPath: String, alignW: Int, alignH: Int): Int {
    LogUtils.d("startFixVideo", "$videoInfo -> ${alignW}x$alignH")
    return FFmpeg.execute(arrayOf("-y", "-i", srcPath, "-vf", "scale=$alignW:$alignH", "-c:a", "copy", dstPath))
}
