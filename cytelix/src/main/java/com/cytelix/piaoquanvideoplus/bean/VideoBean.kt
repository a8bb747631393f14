/*
 * Models one video as feeds, players and lists pass it around, holding server fields plus
 * client-side tracking flags. Constructor properties are written into a Parcel by @Parcelize and
 * drive the generated equals, hashCode and copy. The body properties are marked @IgnoredOnParcel
 * and take part in none of these. Status helpers turn auditStatus and transcodeStatus codes into
 * availability checks, and realWidth and realHeight account for rotation.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.common.annotation.ReportField
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

/**
 * Nested VideoBean values in recommendVideos are parceled recursively with their parent, so every
 * level of that list travels in the same Parcel.
 */
@Parcelize
data class VideoBean(
        var sendBeforeDay: Int = 0, //视频发布的天数
        var playBeforeDay: Int = 0,
        var gmtCreateDescr: String = "",//视频发布距 当前的时间格式化
        var changedBy: Int = 0,
        var coverImg: CoverImageBean? = null,
        var favorited: Boolean = false,//是否点赞
        var favoriteds: Int = 0,//点赞数量
        var fileExtensions: String? = null,
        var gmtCreate: String? = null,//发布时间
        var gmtCreateTimestamp: Long = 0,//发布时间
        var gmtModifie: String? = null,
        var gmtModifiedTimestamp: Long = 0,
        var descr: String = "",//视频描述
        var height: Int = 0,
        var id: Int = 0,//视频ID
        var playCount: Int = 0,//播放次数
        var playTime: Long = 0,
        var rotate: String? = null,
        val shareId: String? = null,
        var shareCount: Int = 0,
        var shareCountFriend: Int = 0,
        var shareImgPath: String? = null, //分享的 图片的URL
        var status: Int = 0,
        var thumbnailImagePath: String? = null,
        var title: String? = null,
        var totalTime: Int = 0,
        var transcodeDoneDateTime: String? = null,
        var transcodeStatus: Int = 0,
        var auditStatus: Int = 0, //审核状态
        var auditReason: String = "",
        var uid: Int = 0,
        var firstPicture: Boolean = true,
        var user: VideoCreatorBean? = null,
        var videoPath: String? = null,
        var width: Int = 0,
        var commentCount: Int = 0,
        var produceProjectDataV2: ProduceProjectData? = null,
        var videoCoverSnapshotPath: String = "", // 浮层封面图
        var playingPosition: Int = 0,
        var lastTimestamp: Long = 0L,
        var listVisibleStartTime: Long = 0L,
        var recommendVideos: MutableList<VideoBean> = arrayListOf(),
        var extData: ExtData? = null,
        var hasReportRealPlay: Boolean = false,
        var hasReportSemiRealPlay: Boolean = false,
        var hasReportView: Boolean = false,
        var hasPlayed: Boolean = false,
        var hasRetryPlayPath: Boolean = false,
        var hasStaggeredView: Boolean = false,
        var isLastCachedVideo: Boolean = false,
        var ignoreRecommendVideos: Boolean = false,
        @ReportField
        var headVideoId: Int = 0,
        var localCoverPath: String = "",
        var viewStatus: Int = 1,
        @ReportField
        var measureType: String = "",
        @ReportField
        var measureId: String = "",
        var abInfoData: String = "",
        var belongPageSource: String = "speedApp-category"
) : Parcelable, MultiItemEntity {
    // Body properties: a copy() or an unparceled instance starts them over at these defaults, e.g.
    // commentPageNum back to 1 and comments empty, and two beans differing only here compare
    // equal.
    @IgnoredOnParcel
    var recommendLogVO: String = ""
    @IgnoredOnParcel
    var recommendId: String = ""

    /** 评论相关的信息 */
    @IgnoredOnParcel
    var hasRequestComment: Boolean = false
    @IgnoredOnParcel
    var comments: MutableList<CommentBean> = arrayListOf()
    @IgnoredOnParcel
    var commentDisplayPosition: Int = 0
    @IgnoredOnParcel
    var commentPageNum: Int = 1
    @IgnoredOnParcel
    var commentLoadEnd: Boolean = false
    @IgnoredOnParcel
    var showScrollGuideIcon: Boolean = false


    /** 关注用户的信息 */
    @IgnoredOnParcel
    var followUserInfo: RecommendUser? = null

    /** 是否显示了关注窗*/
    @IgnoredOnParcel
    var autoShowFollowWindow: Boolean = false


    @IgnoredOnParcel
    var pageCategoryId: Int = 0


    /**
     * 视频审核通过且转码成功
     */
    val isAuditAndTranscodeAvailable: Boolean get() {
        // True only when none of the four checks hits; e.g. auditStatus 3 fails through
        // isAuditFail even though isVideoNeedDelete is false, and transcodeStatus 4 fails through
        // isTranscodeFail.
        return !isProcessingStatus() && !isAuditFail() && !isVideoNeedDelete() && !isTranscodeFail()
    }

    /**
     * 审核和转码状态
     */
    fun isProcessingStatus(): Boolean {
        // auditStatus 1 or transcodeStatus 2 or 5 counts as in progress; any other pair, including
        // the defaults 0 and 0, does not.
        return auditStatus == 1 || transcodeStatus == 2 || transcodeStatus == 5
    }

    fun isAuditFail(): Boolean {
        return auditStatus == 2 || auditStatus == 3 || auditStatus == 4
    }

    fun isVideoNeedDelete(): Boolean {
        // A subset of isAuditFail: 2 and 4 match both checks, while 3 fails the audit check
        // without matching this one.
        return auditStatus == 2 || auditStatus == 4
    }

    fun isTranscodeFail(): Boolean {
        return transcodeStatus == 4
    }

    // Swaps the stored sides for rotate "90" or "270": width 1920, height 1080 and rotate "90"
    // give realWidth 1080 and realHeight 1920. Null or any other text keeps the sides as stored.
    val realWidth: Int
        get() = if (rotate != "90" && rotate != "270") width else height

    val realHeight: Int
        get() = if (rotate != "90" && rotate != "270") height else width


    // Written out by hand so that logs also show the body properties, which the generated
    // data-class toString leaves out.
    override fun toString(): String {
        return "VideoBean(sendBeforeDay=$sendBeforeDay, playBeforeDay=$playBeforeDay, gmtCreateDescr='$gmtCreateDescr', changedBy=$changedBy, coverImg=$coverImg, favorited=$favorited, favoriteds=$favoriteds, fileExtensions=$fileExtensions, gmtCreate=$gmtCreate, gmtCreateTimestamp=$gmtCreateTimestamp, gmtModifie=$gmtModifie, gmtModifiedTimestamp=$gmtModifiedTimestamp, descr='$descr', height=$height, id=$id, playCount=$playCount, playTime=$playTime, rotate=$rotate, shareCount=$shareCount, shareCountFriend=$shareCountFriend, shareImgPath=$shareImgPath, status=$status, thumbnailImagePath=$thumbnailImagePath, title=$title, totalTime=$totalTime, transcodeDoneDateTime=$transcodeDoneDateTime, transcodeStatus=$transcodeStatus, auditStatus=$auditStatus, auditReason='$auditReason', uid=$uid, firstPicture=$firstPicture, user=$user, videoPath=$videoPath, width=$width, commentCount=$commentCount, videoCoverSnapshotPath='$videoCoverSnapshotPath', playingPosition=$playingPosition, lastTimestamp=$lastTimestamp, listVisibleStartTime=$listVisibleStartTime, recommendVideos=$recommendVideos, extData=$extData, hasReportRealPlay=$hasReportRealPlay, hasReportSemiRealPlay=$hasReportSemiRealPlay, hasReportView=$hasReportView, hasPlayed=$hasPlayed, hasRetryPlayPath=$hasRetryPlayPath, hasStaggeredView=$hasStaggeredView, isLastCachedVideo=$isLastCachedVideo, ignoreRecommendVideos=$ignoreRecommendVideos, headVideoId=$headVideoId, localCoverPath='$localCoverPath', viewStatus=$viewStatus, measureType='$measureType', measureId='$measureId', belongPageSource='$belongPageSource', recommendLogVO='$recommendLogVO', recommendId='$recommendId', hasRequestComment=$hasRequestComment, comments=$comments, commentDisplayPosition=$commentDisplayPosition, commentPageNum=$commentPageNum, commentLoadEnd=$commentLoadEnd, showScrollGuideIcon=$showScrollGuideIcon, followUserInfo=$followUserInfo, autoShowFollowWindow=$autoShowFollowWindow, pageCategoryId=$pageCategoryId)"
    }


    // Every VideoBean reports the same fixed type, so a multi-item adapter from
    // BaseRecyclerViewAdapterHelper maps them all to one layout; other item classes need different
    // values to avoid sharing it.
    override val itemType: Int
        get() {
        return 2018
    }
}
