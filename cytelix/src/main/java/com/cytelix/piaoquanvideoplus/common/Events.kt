package com.cytelix.piaoquanvideoplus.common

import com.cytelix.piaoquanvideoplus.bean.VideoBean

/** EventBus events of login, upload and share (posted and subscribed across the screens). */
class LoginEvent

class LogoutEvent

class AvatarNickUpdateEvent

data class VideoSubmitStatusEvent(val uploadId: String)

data class VideoSubmitSendEvent(val uploadId: String)

data class VideoSendSuccessEvent(val uploadId: String, val videoBean: VideoBean)

data class VideoUploadCancelEvent(val uploadId: String)

class VideoUploadCancelUpdateEvent

data class VideoEditSuccessEvent(val videoId: Int, val title: String, val desc: String, val coverPath: String?, val videobean: VideoBean)

data class PushSucceedData(val videoBean: VideoBean)

/** A share that the WeChat callback reports as done once it comes back. */
open class ShareSuccessEvent(val videoId: Int, val payload: String)

class VideoShareWechatEvent(videoId: Int, payload: String) : ShareSuccessEvent(videoId, payload)

class VideoShareMomentsEvent(videoId: Int, payload: String) : ShareSuccessEvent(videoId, payload)

class VideoUnInterestEvent

/** A page's video got its related videos; the first one joins the page. */
data class VideoRecommendLoadEvent(val currentPageEntity: com.cytelix.piaoquanvideoplus.adapter.VideoPageEntity, val recommendVideos: List<VideoBean>)

/** The related videos of a video (id) arrived. */
data class VideoRecommendRequestFinishEvent(val id: Int, val recommendVideos: List<VideoBean>)

/** A page's video ended and the countdown to the related video ran out. */
data class VideoRecommendStartCountEvent(val currentPageEntity: com.cytelix.piaoquanvideoplus.adapter.VideoPageEntity, val videoBean: VideoBean, val recommendVideoIndex: Int)

/** A related video was tapped on a page. */
data class VideoRecommendTapedEvent(val currentPageEntity: com.cytelix.piaoquanvideoplus.adapter.VideoPageEntity, val videoBean: VideoBean, val recommendVideoIndex: Int)

/** The compose screen was left before it finished. */
class CreateVideoMuxerCancelEvent

/** The online-material search input opened (false) or closed (true): the media panel hides meanwhile. */
data class MediaSearchInputVisibleEvent(val visible: Boolean)

/** A selected media item of the editor changed (edited, removed or gone). */
data class SelectedMediaUpdateEvent(val mediaItemEntity: com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity)

/** A selected media item's file was replaced by the one at [path] (a repaired copy). */
data class SelectedMediaUpdateEventV2(val mediaItemEntity: com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity, val path: String)
