/*
 * Bundles a draft's parts, background music, download state and video metadata for preview. Every
 * field is nullable, type defaults to LOCAL_SUCCEED, and only draftId is read-only.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean

data class DraftPreviewData(var createParts: MutableList<CreatePart>?,
                            var bgmInfo: BgMusicBean?,
                            var type: DownloadType? = DownloadType.LOCAL_SUCCEED,
                            var videoMetaData: VideoMetaData? = null,
                            val draftId: String? = null)
