package com.cytelix.piaoquanvideoplus.videocreate.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList

/** Which codecs the device has. */
object MediaCodecSupport {
    const val AAC_MIME = "audio/mp4a-latm"

    /** The first encoder of the device for mime, or null when there is none. */
    fun isSupport(mime: String): MediaCodecInfo? {
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (info.isEncoder && info.supportedTypes.any { it.equals(mime, true) }) return info
        }
        return null
    }
}
