package com.cytelix.piaoquanvideoplus.videocreate.draft

/** Where an opened draft came from: the local cache, the server, or it failed. */
enum class DownloadType {
    LOCAL_SUCCEED, DOWNLOAD_SUCCEED, ERROR
}
