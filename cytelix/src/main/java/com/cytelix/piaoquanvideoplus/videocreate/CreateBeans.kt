package com.cytelix.piaoquanvideoplus.videocreate

/** The produce and material-search answers and bodies of CreateService. */
/** A speaker of the speech synthesis (channel "aliyun" for the synthesised ones). */
data class VoiceData(var name: String = "", var voice: String = "", var avatarUrl: String = "", var gender: Int = 0, var channel: String = "")

/** A speaker the user keeps under a name of their own, with its speed and pitch (VoiceConfig as JSON). */
data class FavoriteVoice(var favoriteId: Long = 0, var name: String = "", var voiceData: VoiceData = VoiceData(), var voiceConfig: String = "")

data class MediaSearchParam(val keyword: String, val pageNum: Int, val pageSize: Int)

data class MediaSearchRequestBody(val requestId: Int, val token: String, val data: MediaSearchParam, val msgType: String, val relationSessionId: String)

/** A page of found materials (images, GIFs, videos), and whether more follow. */
data class MediaSearchResult(var data: List<com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem>? = null, var total: Int = 0, var hasMore: Boolean = false)

data class MusicSearchRequestBody(val keyWord: String, val pageNo: Int, val pageSize: Int)
