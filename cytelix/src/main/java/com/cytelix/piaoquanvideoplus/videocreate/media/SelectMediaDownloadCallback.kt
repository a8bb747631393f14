package com.cytelix.piaoquanvideoplus.videocreate.media

import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem

/** Once the selected material's download url is known, downloads it under its key. */
class SelectMediaDownloadCallback(private val target: MaterialMediaItem) : (String?) -> Unit {
    override fun invoke(downloadUrl: String?) {
        MediaMaterialDownloader.startDownload(downloadUrl, target.materialKey)
    }
}
