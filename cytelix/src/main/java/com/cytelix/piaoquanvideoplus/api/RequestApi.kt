package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.activity.search.HotSearchWord
import com.cytelix.piaoquanvideoplus.activity.search.SearchAllResultBean
import com.cytelix.piaoquanvideoplus.activity.search.SearchHotVideo
import com.cytelix.piaoquanvideoplus.activity.search.SearchUserResultBean
import com.cytelix.piaoquanvideoplus.activity.search.SearchVideoResultBean
import com.cytelix.piaoquanvideoplus.bean.ActivityInfo
import com.cytelix.piaoquanvideoplus.bean.ActivityPaymentInfo
import com.cytelix.piaoquanvideoplus.bean.ActivityShareInfo
import com.cytelix.piaoquanvideoplus.bean.CategoryResponseBean
import com.cytelix.piaoquanvideoplus.bean.CommentBean
import com.cytelix.piaoquanvideoplus.bean.CommentBeanWrapper
import com.cytelix.piaoquanvideoplus.bean.FollowUpdateSummary
import com.cytelix.piaoquanvideoplus.bean.GroupBean
import com.cytelix.piaoquanvideoplus.bean.Mid
import com.cytelix.piaoquanvideoplus.bean.MinePageVideoAndFavoriteData
import com.cytelix.piaoquanvideoplus.bean.OssStsToken
import com.cytelix.piaoquanvideoplus.bean.OssToken
import com.cytelix.piaoquanvideoplus.bean.ReportReasonGroup
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBean
import com.cytelix.piaoquanvideoplus.bean.SecondCommentBeanWrapper
import com.cytelix.piaoquanvideoplus.bean.SingleFollowData
import com.cytelix.piaoquanvideoplus.bean.SysConfig
import com.cytelix.piaoquanvideoplus.bean.UpdateFollower
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicCategoryNameBean
import com.cytelix.piaoquanvideoplus.bean.VideoFramesBean
import com.cytelix.piaoquanvideoplus.bean.VideoShareWechatInfo
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceActionUser
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceComment
import com.cytelix.piaoquanvideoplus.bean.message.ShareSpaceCountInfo
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rx.Observable

/**
 * The video, follow, comment, search, activity, upload and share-space requests of RequestService.
 * Paths are relative to the long-video base (reportSendVideo to the produce base).
 */
interface RequestApi {

    //region video

    @POST("video/category/list")
    fun getVideoCategories(): Observable<CoreResponse<CategoryResponseBean>>

    @FormUrlEncoded
    @POST("video/distribute/category/videoList/v2")
    fun getCategoryVideoList(@Field("categoryId") categoryIdJson: String, @Field("pageNo") pageNo: Int, @Field("pageSize") pageSize: Int,
                             @Field("sceneType") sceneType: Int, @Field("pageSource") pageSource: String, @Field("h5MsgVid") h5MsgVid: Int,
                             @Field("cutBoard") cutBoard: String, @Field("cutBoardInfo") cutBoardInfo: String): Observable<CoreResponse<MutableList<VideoBean>>>

    @FormUrlEncoded
    @POST("video/getRecommendVideos")
    fun getRecommendVideos(@Field("currentVideoId") currentVideoId: Int, @Field("pageSize") pageSize: Int, @Field("pageSource") pageSource: String): Observable<CoreResponse<List<VideoBean>>>

    @FormUrlEncoded
    @POST("video/videoViewReport")
    fun videoViewReport(@Field("videoIds") videoIds: String, @Field("pageSource") pageSource: String, @Field("uid") uid: Int, @Field("playId") playId: String,
                        @Field("recommendId") recommendId: String, @Field("recommendLogVO") recommendLogVO: String, @Field("abInfoData") abInfoData: String,
                        @Field("pageCategoryId") pageCategoryId: Int, @Field("extParams") extParams: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/videoPlayReport")
    fun videoPlayReport(@Field("videoId") videoId: Int, @Field("pageSource") pageSource: String, @Field("autoType") autoType: Int,
                        @Field("actionTriggerType") actionTriggerType: String, @Field("uid") uid: Int, @Field("playId") playId: String,
                        @Field("recommendId") recommendId: String, @Field("recommendLogVO") recommendLogVO: String, @Field("abInfoData") abInfoData: String,
                        @Field("pageCategoryId") pageCategoryId: Int, @Field("extParams") extParams: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/videoRealPlayReport")
    fun videoRealPlayReport(@Field("videoId") videoId: Int, @Field("pageSource") pageSource: String, @Field("uid") uid: Int, @Field("playId") playId: String,
                            @Field("recommendId") recommendId: String, @Field("recommendLogVO") recommendLogVO: String, @Field("abInfoData") abInfoData: String,
                            @Field("pageCategoryId") pageCategoryId: Int, @Field("extParams") extParams: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/videoActionReport")
    fun videoActionReport(@Field("businessType") businessType: String, @Field("pageSource") pageSource: String, @Field("videoId") videoId: Int,
                          @Field("uid") uid: Int, @Field("playId") playId: String, @Field("recommendId") recommendId: String,
                          @Field("recommendLogVO") recommendLogVO: String, @Field("abInfoData") abInfoData: String,
                          @Field("rootLaunchShareId") rootLaunchShareId: String, @Field("parentShareId") parentShareId: String,
                          @Field("shareId") shareId: String, @Field("pageCategoryId") pageCategoryId: Int, @Field("extParams") extParams: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/videoShareReport")
    fun videoShareReport(@Field("rootLaunchShareId") rootLaunchShareId: String, @Field("parentShareId") parentShareId: String, @Field("shareId") shareId: String,
                         @Field("rootShareId") rootShareId: String, @Field("pageSource") pageSource: String, @Field("shareDepth") shareDepth: Int,
                         @Field("shareObjectId") shareObjectId: Int, @Field("type") type: Int, @Field("pageCategoryId") pageCategoryId: Int): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/getWechatShareInfo")
    fun getWechatShareInfo(@Field("videoId") videoId: Int, @Field("pageSource") pageSource: String): Observable<CoreResponse<VideoShareWechatInfo>>

    @FormUrlEncoded
    @POST("video/getMomentShareInfo")
    fun getMomentShareInfo(@Field("videoId") videoId: Int, @Field("pageSource") pageSource: String, @Field("rootPageSource") rootPageSource: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/reportVideoShareWechatAction")
    fun reportVideoShareWechatAction(@Field("videoId") videoId: Int, @Field("pageSource") pageSource: String, @Field("abInfoData") abInfoData: String?): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/reportVideoShareH5Action")
    fun reportVideoShareH5Action(@Field("videoId") videoId: Int, @Field("pageSource") pageSource: String, @Field("abInfoData") abInfoData: String?): Observable<CoreResponse<String>>

    @POST("video/getReportReasons")
    fun getReportReasons(): Observable<CoreResponse<List<ReportReasonGroup>>>

    @FormUrlEncoded
    @POST("video/reportVideo")
    fun reportVideo(@Field("videoId") videoId: Int, @Field("reason") reason: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/getVideoDetail")
    fun getVideoDetail(@Field("videoId") videoId: Int): Observable<CoreResponse<VideoBean>>

    @FormUrlEncoded
    @POST("video/favorite")
    fun favoriteVideo(@Field("pageSource") pageSource: String, @Field("videoId") videoId: Int, @Field("recommendId") recommendId: String,
                      @Field("recommendLogVO") recommendLogVO: String, @Field("abInfoData") abInfoData: String, @Field("extParams") extParams: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/unFavorite")
    fun unFavoriteVideo(@Field("videoId") videoId: Int): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("videoFavorite/loadUserVideoFavorites")
    fun getFavoriteFolder(@Field("targetUid") targetUid: Int): Observable<CoreResponse<List<GroupBean>>>

    @FormUrlEncoded
    @POST("video/getFavoriteList")
    fun getFavoriteList(@Field("favoriteId") favoriteId: Int, @Field("pageSize") pageSize: Int, @Field("lastTimestamp") lastTimestamp: Long): Observable<CoreResponse<List<VideoBean>>>

    @FormUrlEncoded
    @POST("oss/getOssTempToken")
    fun getOssTempToken(@Field("type") type: Int, @Field("fileType") fileType: Int): Observable<CoreResponse<OssToken>>

    @FormUrlEncoded
    @POST("video/unInterest")
    fun unInterestVideo(@Field("videoId") videoId: Int, @Field("pageSource") pageSource: String): Observable<CoreResponse<String>>

    //endregion

    //region follower

    @FormUrlEncoded
    @POST("user/idolsUpdated")
    fun getUpdateFollowers(@Field("lastTimestamp") lastTimestamp: Long): Observable<CoreResponse<List<UpdateFollower>>>

    @FormUrlEncoded
    @POST("user/followed/list")
    fun getFollowList(@Field("lastTimestamp") lastTimestamp: Long, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<VideoBean>>>

    @FormUrlEncoded
    @POST("user/followed/singleList")
    fun getFollowSingleList(@Field("targetUid") targetUid: Int, @Field("lastTimestamp") lastTimestamp: Long, @Field("pageSize") pageSize: Int): Observable<CoreResponse<SingleFollowData>>

    @POST("user/followed/updateInfo")
    fun getFollowUpdateInfo(): Observable<CoreResponse<FollowUpdateSummary>>

    //endregion

    //region comment

    @FormUrlEncoded
    @POST("comment/list")
    fun getVideoComments(@Field("pageSize") pageSize: Int, @Field("pageNum") pageNum: Int, @Field("videoId") videoId: Int, @Field("oneLayerNum") oneLayerNum: Int,
                         @Field("twoLayerNum") twoLayerNum: Int, @Field("sortType") sortType: Int, @Field("commentTwoNum") commentTwoNum: Int): Observable<CoreResponse<CommentBeanWrapper>>

    @FormUrlEncoded
    @POST("comment/secondList")
    fun getVideoSecondComments(@Field("pageSize") pageSize: Int, @Field("pageNum") pageNum: Int, @Field("videoId") videoId: Int,
                               @Field("topCommentId") topCommentId: String, @Field("sortType") sortType: Int): Observable<CoreResponse<SecondCommentBeanWrapper>>

    @FormUrlEncoded
    @POST("comment/send")
    fun sendComment(@Field("videoId") videoId: Int, @Field("content") content: String): Observable<CoreResponse<CommentBean>>

    @FormUrlEncoded
    @POST("comment/sendSecond")
    fun sendSecondComment(@Field("topCommentId") topCommentId: String, @Field("repliedCommentId") repliedCommentId: String,
                          @Field("replyType") replyType: Int, @Field("content") content: String): Observable<CoreResponse<SecondCommentBean>>

    @FormUrlEncoded
    @POST("comment/praise")
    fun commentPraise(@Field("commentId") commentId: String, @Field("status") status: Int, @Field("type") type: Int): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("comment/step")
    fun commentStep(@Field("commentId") commentId: String, @Field("status") status: Int, @Field("type") type: Int): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("comment/report")
    fun commentReport(@Field("videoId") videoId: Int, @Field("commentId") commentId: String): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("comment/delete")
    fun commentDelete(@Field("commentId") commentId: String, @Field("type") type: Int): Observable<CoreResponse<String>>

    //endregion

    //region search

    @POST("search/hotWords")
    fun getSearchHotWords(): Observable<CoreResponse<List<HotSearchWord>>>

    @FormUrlEncoded
    @POST("search/keyword")
    fun searchKeyword(@Field("keyword") keyword: String, @Field("pageSize") pageSize: Int, @Field("pageNo") pageNo: Int): Observable<CoreResponse<SearchAllResultBean>>

    @FormUrlEncoded
    @POST("search/video")
    fun searchVideo(@Field("keyword") keyword: String, @Field("pageSize") pageSize: Int, @Field("pageNo") pageNo: Int): Observable<CoreResponse<SearchVideoResultBean>>

    @FormUrlEncoded
    @POST("search/user")
    fun searchUser(@Field("keyword") keyword: String, @Field("pageSize") pageSize: Int, @Field("pageNo") pageNo: Int): Observable<CoreResponse<SearchUserResultBean>>

    @FormUrlEncoded
    @POST("search/recommendVideos")
    fun getSearchRecommendVideos(@Field("pageNo") pageNo: Int): Observable<CoreResponse<List<SearchHotVideo>>>

    @FormUrlEncoded
    @POST("search/report")
    fun searchReport(@Field("keyword") keyword: String, @Field("searchType") searchType: Int): Observable<CoreResponse<String>>

    //endregion

    //region system

    @POST("sys/getConfig")
    fun getConfig(): Observable<CoreResponse<SysConfig>>

    //endregion

    //region activity

    @FormUrlEncoded
    @POST("activity/pay")
    fun payActivityMoney(@Field("productType") productType: Int, @Field("paymentType") paymentType: Int, @Field("appActivityId") appActivityId: Int,
                         @Field("appActivityAmount") appActivityAmount: Long): Observable<CoreResponse<ActivityPaymentInfo>>

    @FormUrlEncoded
    @POST("activity/getOrderStatus")
    fun getOrderStatus(@Field("orderId") orderId: String): Observable<CoreResponse<Int>>

    @FormUrlEncoded
    @POST("activity/inviteFriendJoin")
    fun inviteFriendJoin(@Field("appActivityId") appActivityId: Int): Observable<CoreResponse<ActivityShareInfo>>

    @POST("activity/getActivityInfo")
    fun getActivityInfo(): Observable<CoreResponse<ActivityInfo>>

    //endregion

    //region mine

    @FormUrlEncoded
    @POST("video/getVideosById")
    fun getVideosById(@Field("videoIds") videoIds: String): Observable<CoreResponse<List<VideoBean>>>

    @FormUrlEncoded
    @POST("video/delete")
    fun deleteVideo(@Field("videoId") videoId: Int): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/send")
    fun sendVideo(@Field("totalTime") totalTime: Int, @Field("width") width: Int, @Field("height") height: Int, @Field("coverImgWidth") coverImgWidth: Int,
                  @Field("coverImgHeight") coverImgHeight: Int, @Field("fileExtensions") fileExtensions: String, @Field("videoPath") videoPath: String?,
                  @Field("title") title: String?, @Field("descr") descr: String?, @Field("rotate") rotate: Int, @Field("coverImgPath") coverImgPath: String?,
                  @Field("viewStatus") viewStatus: Int): Observable<CoreResponse<VideoBean>>

    @FormUrlEncoded
    @POST("producevideo/reportSendVideo")
    fun reportSendVideo(@Field("projectId") projectId: String, @Field("videoId") videoId: Long): Observable<CoreResponse<String>>

    @FormUrlEncoded
    @POST("video/update")
    fun updateVideo(@Field("videoId") videoId: Int, @Field("coverImgPath") coverImgPath: String?, @Field("coverImgWidth") coverImgWidth: Int,
                    @Field("coverImgHeight") coverImgHeight: Int, @Field("title") title: String, @Field("descr") desc: String,
                    @Field("viewStatus") viewStatus: Int, @Field("updateType") updateType: Int): Observable<CoreResponse<VideoBean>>

    @FormUrlEncoded
    @POST("video/getCoverImagePaths")
    fun getCoverImagePaths(@Field("id") videoId: Int?, @Field("videoPath") videoPath: String?, @Field("totalTime") totalTime: Int?): Observable<CoreResponse<VideoFramesBean>>

    @FormUrlEncoded
    @POST("oss/getStsToken")
    fun getStsToken(@Field("type") type: Int, @Field("fileType") fileType: Int): Observable<CoreResponse<OssStsToken>>

    @FormUrlEncoded
    @POST("user/minePage/videoAndFavorite")
    fun getMinePageVideoAndFavoriteData(@Field("targetUid") targetUid: Int, @Field("sortType") sortType: Int): Observable<CoreResponse<MinePageVideoAndFavoriteData>>

    //endregion

    //region upload

    @FormUrlEncoded
    @POST("producevideo/bgm/cateList")
    fun videoChooseMusicCategory(@Field("pageSource") pageSource: String, @Field("pageNo") pageNo: Int, @Field("pageSize") pageSize: Int): Observable<CoreResponse<VideoChooseMusicCategoryNameBean>>

    //endregion

    //region share space

    @FormUrlEncoded
    @POST("sharespace/recordList")
    fun shareRecordList(@Field("lastTimestamp") lastTimestamp: Long, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<VideoBean>>>

    @FormUrlEncoded
    @POST("sharespace/countInfo")
    fun getShareSpaceCountInfo(@Field("shareId") shareId: String): Observable<CoreResponse<ShareSpaceCountInfo>>

    @FormUrlEncoded
    @POST("sharespace/comment")
    fun getShareSpaceComment(@Field("shareId") shareId: String, @Field("pageNum") pageNum: Int, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<ShareSpaceComment>>>

    @FormUrlEncoded
    @POST("sharespace/play")
    fun getShareSpacePlay(@Field("shareId") shareId: String, @Field("pageNum") pageNum: Int, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<ShareSpaceActionUser>>>

    @FormUrlEncoded
    @POST("sharespace/share")
    fun getShareSpaceShare(@Field("shareId") shareId: String, @Field("pageNum") pageNum: Int, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<ShareSpaceActionUser>>>

    @FormUrlEncoded
    @POST("sharespace/favorite")
    fun getShareSpaceFavorite(@Field("shareId") shareId: String, @Field("pageNum") pageNum: Int, @Field("pageSize") pageSize: Int): Observable<CoreResponse<List<ShareSpaceActionUser>>>

    //endregion

    @POST("debug/available")
    fun debugModeAvailable(@Body mid: Mid): Observable<CoreResponse<Boolean>>
}
