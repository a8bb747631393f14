package com.melrevo.qingquvideo.api

import com.melrevo.qingquvideo.bean.CategoryResponseBean
import com.melrevo.qingquvideo.bean.FavoriteGroupResultBean
import com.melrevo.qingquvideo.bean.HotSearchWord
import com.melrevo.qingquvideo.bean.OssToken
import com.melrevo.qingquvideo.bean.RecommendUserBean
import com.melrevo.qingquvideo.bean.RecommendUserTagBean
import com.melrevo.qingquvideo.bean.ReportReasonGroup
import com.melrevo.qingquvideo.bean.SearchAllResultBean
import com.melrevo.qingquvideo.bean.SearchUserResultBean
import com.melrevo.qingquvideo.bean.SearchVideoResultBean
import com.melrevo.qingquvideo.bean.SplashImageInfo
import com.melrevo.qingquvideo.bean.UserIdolVO
import com.melrevo.qingquvideo.bean.UserMainHeaderBean
import com.melrevo.qingquvideo.bean.VideoBean
import com.melrevo.qingquvideo.bean.VideoShareWechatInfo
import com.melrevo.qingquvideo.bean.VideoSimpleDetail
import com.melrevo.qingquvideo.http.CoreResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rx.Observable

/**
 * 视频相关接口 (the interface behind RequestService; paths under the base: the method's name).
 * RequestService builds it with HttpService.createApi, or createLongVideoApi for the calls on the long-video host.
 */
interface RequestApi {
    /** 获取视频分类列表 */
    @POST("getVideoCategoryList")
    fun getVideoCategoryList(): Observable<CoreResponse<CategoryResponseBean>>

    /** 获取视频列表数据 */
    @FormUrlEncoded
    @POST("getVideoList")
    fun getVideoList(
        @Field("tagId") tagId: Int,
        @Field("pageNo") pageNo: Int,
        @Field("pageSize") pageSize: Int
    ): Observable<CoreResponse<List<VideoBean>>>

    /** 根据分类筛选参数获取视频列表数据 */
    @FormUrlEncoded
    @POST("getCategoryVideoList")
    fun getCategoryVideoList(
        @Field("categoryFilterParam") categoryFilterParam: String,
        @Field("pageNo") pageNo: Int,
        @Field("pageSize") pageSize: Int
    ): Observable<CoreResponse<List<VideoBean>>>

    /** 获取用户视频最新视频推荐 */
    @FormUrlEncoded
    @POST("getUserLatestVideos")
    fun getUserLatestVideos(
        @Field("pageSize") pageSize: Int,
        @Field("lastTimestamp") lastTimestamp: Long,
        @Field("targetUid") targetUid: Int,
        @Field("excluedVideoId") excluedVideoId: Int,
        @Field("source") source: Int
    ): Observable<CoreResponse<List<VideoBean>>>

    /** 获取用户视频热度最高视频推荐 */
    @FormUrlEncoded
    @POST("getUserHotVideos")
    fun getUserHotVideos(
        @Field("pageSize") pageSize: Int,
        @Field("pageNumber") pageNumber: Int,
        @Field("targetUid") targetUid: Int,
        @Field("excluedVideoId") excluedVideoId: Int,
        @Field("source") source: Int
    ): Observable<CoreResponse<List<VideoBean>>>

    /** 收藏视频 */
    @FormUrlEncoded
    @POST("favoriteVideo")
    fun favoriteVideo(
        @Field("videoId") videoId: Int,
        @Field("pageSource") pageSource: String,
        @Field("favoriteId") favoriteId: Int?,
        @Field("pageCategoryId") pageCategoryId: Int?
    ): Observable<CoreResponse<FavoriteGroupResultBean>>

    /** 取消收藏视频 */
    @FormUrlEncoded
    @POST("unFavoriteVideo")
    fun unFavoriteVideo(
        @Field("videoId") videoId: Int,
        @Field("pageCategoryId") pageCategoryId: Int?
    ): Observable<CoreResponse<String>>

    /** 关注用户 */
    @FormUrlEncoded
    @POST("followUser")
    fun followUser(
        @Field("targetUid") targetUid: Int,
        @Field("pageSource") pageSource: String
    ): Observable<CoreResponse<String>>

    /** 取关用户 */
    @FormUrlEncoded
    @POST("unFollowUser")
    fun unFollowUser(
        @Field("targetUid") targetUid: Int
    ): Observable<CoreResponse<String>>

    /** 综合搜索 */
    @FormUrlEncoded
    @POST("searchKeyword")
    fun searchKeyword(
        @Field("keyword") keyword: String,
        @Field("pageSize") pageSize: Int,
        @Field("pageNo") pageNo: Int
    ): Observable<CoreResponse<SearchAllResultBean>>

    /** 视频搜索 */
    @FormUrlEncoded
    @POST("searchVideo")
    fun searchVideo(
        @Field("keyword") keyword: String,
        @Field("pageSize") pageSize: Int,
        @Field("pageNo") pageNo: Int
    ): Observable<CoreResponse<SearchVideoResultBean>>

    /** 用户搜索 */
    @FormUrlEncoded
    @POST("searchUser")
    fun searchUser(
        @Field("keyword") keyword: String,
        @Field("pageSize") pageSize: Int,
        @Field("pageNo") pageNo: Int
    ): Observable<CoreResponse<SearchUserResultBean>>

    /** 获取关注的视频列表 */
    @FormUrlEncoded
    @POST("getFollowedVideoList")
    fun getFollowedVideoList(
        @Field("pageSize") pageSize: Int,
        @Field("lastTimestamp") lastTimestamp: Long
    ): Observable<CoreResponse<List<VideoBean>>>

    /** 获取用户的关注列表 */
    @POST("getUserIdols")
    fun getUserIdols(): Observable<CoreResponse<List<UserIdolVO>>>

    /** 获取用户主页头部信息 */
    @FormUrlEncoded
    @POST("getHomepagehead")
    fun getHomepagehead(
        @Field("targetUid") targetUid: Int
    ): Observable<CoreResponse<UserMainHeaderBean>>

    /** 刷新获取收藏列表 */
    @FormUrlEncoded
    @POST("getFavoriteVideos")
    fun getFavoriteVideos(
        @Field("lastTimestamp") lastTimestamp: Long,
        @Field("pageSize") pageSize: Int,
        @Field("favoriteId") favoriteId: Int
    ): Observable<CoreResponse<List<VideoBean>>>

    /** 获取推荐用户的分类标签 */
    @POST("getRecommendUserTags")
    fun getRecommendUserTags(): Observable<CoreResponse<List<RecommendUserTagBean>>>

    /** 获取推荐的用户列表 */
    @FormUrlEncoded
    @POST("getRecommendUserList")
    fun getRecommendUserList(
        @Field("tagId") tagId: Int,
        @Field("pageSize") pageSize: Int,
        @Field("pageNumber") pageNumber: Int
    ): Observable<CoreResponse<List<RecommendUserBean>>>

    /** 根据视频id查询视频 */
    @FormUrlEncoded
    @POST("getVideoBeanById")
    fun getVideoBeanById(
        @Field("videoId") videoId: Int,
        @Field("userId") userId: Int
    ): Observable<CoreResponse<VideoBean>>

    /** 查询视频详情接口 */
    @FormUrlEncoded
    @POST("getVideoDetail")
    fun getVideoDetail(
        @Field("videoId") videoId: Int
    ): Observable<CoreResponse<VideoBean>>

    /** 填充播放记录相关 */
    @FormUrlEncoded
    @POST("addVideoPlayRecord")
    fun addVideoPlayRecord(
        @Field("videoId") videoId: Int,
        @Field("pageSource") pageSource: String,
        @Field("abInfoData") abInfoData: String?,
        @Field("pageCategoryId") pageCategoryId: Int
    ): Observable<CoreResponse<String>>

    /** 获取浏览记录列表数据 */
    @FormUrlEncoded
    @POST("videoPlayRecordList")
    fun videoPlayRecordList(
        @Field("pageSize") pageSize: Int,
        @Field("lastTimestamp") lastTimestamp: Long
    ): Observable<CoreResponse<List<VideoBean>>>

    /** 获取个性化视频封面 */
    @FormUrlEncoded
    @POST("getVideoMomentCover")
    fun getVideoMomentCover(
        @Field("videoId") videoId: Int,
        @Field("targetUid") targetUid: Int,
        @Field("pageSource") pageSource: String,
        @Field("abInfoData") abInfoData: String
    ): Observable<CoreResponse<String>>

    /** 获取举报理由 */
    @POST("getReportReasons")
    fun getReportReasons(): Observable<CoreResponse<List<ReportReasonGroup>>>

    /** 举报接口 */
    @FormUrlEncoded
    @POST("reportVideo")
    fun reportVideo(
        @Field("videoId") videoId: Int,
        @Field("reason") reason: String
    ): Observable<CoreResponse<String>>

    /** 上报浏览接口 */
    @FormUrlEncoded
    @POST("reportVideoBrowse")
    fun reportVideoBrowse(
        @Field("videoIds") videoIds: String,
        @Field("sourcePage") sourcePage: String,
        @Field("abInfoData") abInfoData: String?,
        @Field("pageCategoryId") pageCategoryId: Int
    ): Observable<CoreResponse<String>>

    /** 修改用户信息 */
    @FormUrlEncoded
    @POST("updateUserInfo")
    fun updateUserInfo(
        @Field("nickName") nickName: String,
        @Field("avatarUrl") avatarUrl: String
    ): Observable<CoreResponse<String>>

    /** 获取个人主页分享图 */
    @FormUrlEncoded
    @POST("getUserMainShareMomentCover")
    fun getUserMainShareMomentCover(
        @Field("targetUid") targetUid: Int
    ): Observable<CoreResponse<String>>

    /** 获取个人主页分享信息（微信） */
    @FormUrlEncoded
    @POST("getUserMainShareWechatCover")
    fun getUserMainShareWechatCover(
        @Field("targetUid") targetUid: Int
    ): Observable<CoreResponse<String>>

    /** 上报视频分享到微信按钮点击的接口 */
    @FormUrlEncoded
    @POST("reportVideoShareWechatAction")
    fun reportVideoShareWechatAction(
        @Field("targetUid") targetUid: Int,
        @Field("videoId") videoId: Int,
        @Field("pageSource") pageSource: String,
        @Field("abInfoData") abInfoData: String,
        @Field("pageCategoryId") pageCategoryId: Int
    ): Observable<CoreResponse<String>>

    /** 获取OSS临时token接口 */
    @FormUrlEncoded
    @POST("getOssTempToken")
    fun getOssTempToken(
        @Field("type") type: Int,
        @Field("fileType") fileType: Int
    ): Observable<CoreResponse<OssToken>>

    /** 获取v3视频简单信息 */
    @FormUrlEncoded
    @POST("getVideoSimpleDetail")
    fun getVideoSimpleDetail(
        @Field("videoId") videoId: Int,
        @Field("targetUid") targetUid: Int?
    ): Observable<CoreResponse<VideoSimpleDetail>>

    /** 修改视频信息 */
    @FormUrlEncoded
    @POST("updateVideo")
    fun updateVideo(
        @Field("videoId") videoId: Int,
        @Field("coverImgPath") coverImgPath: String?,
        @Field("coverImgWidth") coverImgWidth: Int,
        @Field("coverImgHeight") coverImgHeight: Int,
        @Field("title") title: String,
        @Field("viewStatus") viewStatus: Int,
        @Field("videoCollectionId") videoCollectionId: Int?
    ): Observable<CoreResponse<String>>

    /** 删除视频接口 */
    @FormUrlEncoded
    @POST("deleteVideo")
    fun deleteVideo(
        @Field("videoId") videoId: Int
    ): Observable<CoreResponse<String>>

    /** 获取微信分享信息 */
    @FormUrlEncoded
    @POST("getWechatShareInfo")
    fun getWechatShareInfo(
        @Field("videoId") videoId: Int,
        @Field("pageSource") pageSource: String
    ): Observable<CoreResponse<VideoShareWechatInfo>>

    /** 获取朋友圈分享信息 */
    @FormUrlEncoded
    @POST("getMomentShareInfo")
    fun getMomentShareInfo(
        @Field("videoId") videoId: Int,
        @Field("pageSource") pageSource: String,
        @Field("rootPageSource") rootPageSource: String
    ): Observable<CoreResponse<String>>

    /** 查询首页热搜词 */
    @POST("getSearchHotWords")
    fun getSearchHotWords(): Observable<CoreResponse<List<HotSearchWord>>>

    /** 查询启动页图片 */
    @FormUrlEncoded
    @POST("getSplashPicture")
    fun getSplashPicture(
        @Field("currentDate") currentDate: String
    ): Observable<CoreResponse<SplashImageInfo>>

    /** 视频播放上报 */
    @FormUrlEncoded
    @POST("videoRealPlayReport")
    fun videoRealPlayReport(
        @Field("videoId") videoId: Int,
        @Field("pageSource") pageSource: String,
        @Field("userId") userId: Int,
        @Field("pageCategoryId") pageCategoryId: Int
    ): Observable<CoreResponse<String>>

    /** 视频行为上报 */
    @FormUrlEncoded
    @POST("videoActionReport")
    fun videoActionReport(
        @Field("businessType") businessType: String,
        @Field("pageSource") pageSource: String,
        @Field("videoId") videoId: Int,
        @Field("userId") userId: Int,
        @Field("pageCategoryId") pageCategoryId: Int
    ): Observable<CoreResponse<String>>
}
