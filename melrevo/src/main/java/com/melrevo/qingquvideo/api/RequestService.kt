/*
 * Wraps each backend endpoint declared on RequestApi in a method that returns an RxJava 1
 * Observable of ResponseDataWrapper. Each method asks HttpService for a RequestApi instance
 * (through createApi or createLongVideoApi, chosen per endpoint), calls the matching interface
 * method, and chains schedulersAndHandleResult before returning, so callers get the same
 * post-processing. The class holds no state of its own. The two report methods at the end read the
 * shared currentUser to fill a user id, and the one instance is reached through the companion's
 * lazy property or getInstance().
 */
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
import com.melrevo.qingquvideo.common.currentUser
import com.melrevo.qingquvideo.http.HttpService
import com.melrevo.qingquvideo.http.ResponseDataWrapper
import com.melrevo.qingquvideo.util.schedulersAndHandleResult
import com.melrevo.qingquvideo.util.upload.UploadFileType
import com.melrevo.qingquvideo.util.upload.UploadSceneType
import rx.Observable

/**
 * The private constructor leaves the companion's lazy initializer as the only place an instance is
 * created, so every caller shares the same object.
 */
class RequestService private constructor() {

    /**
     * 获取视频分类列表
     */
    fun getVideoCategoryList(): Observable<ResponseDataWrapper<CategoryResponseBean>> {
        // This method and the others obtain a fresh RequestApi reference on each call instead of
        // keeping one in a field, so whatever HttpService.createApi returns at call time is what
        // gets used.
        val requestObservable =
            HttpService.createApi(RequestApi::class.java).getVideoCategoryList()
        return requestObservable.schedulersAndHandleResult()
    }

    /**
     * 获取视频列表数据
     */
    fun getVideoList(
        tagId: Int,
        pageNo: Int,
        pageSize: Int
    ): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Pagination is by page number here, unlike the timestamp-cursor methods further down;
        // pageNo and pageSize go to the interface unchanged.
        return HttpService.createApi(RequestApi::class.java)
            .getVideoList(tagId, pageNo, pageSize).schedulersAndHandleResult()
    }

    /**
     * 根据分类筛选参数获取视频列表数据
     * @param categoryFilterParam 分类筛选参数
     */
    fun getCategoryVideoList(
        categoryFilterParam: String,
        pageNo: Int,
        pageSize: Int
    ): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // categoryFilterParam is forwarded as an opaque string, so any encoding of the filter has
        // to be done by the caller.
        return HttpService.createApi(RequestApi::class.java)
            .getCategoryVideoList(categoryFilterParam, pageNo, pageSize).schedulersAndHandleResult()
    }

    /**
     * 获取用户视频最新视频推荐
     * [targetUid] 用户id
     * [pageSize] 分页参数
     * [excluedVideoId] 排除的视频 id
     * [lastTimestamp] 视频上一次发布时间
     * [source] 来源
     */
    fun getUserLatestVideos(
        pageSize: Int,
        lastTimestamp: Long,
        targetUid: Int,
        excluedVideoId: Int,
        source: Int
    ): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Paging is by a timestamp cursor: the caller passes the publish time of the last video
        // already shown as lastTimestamp to get the next batch. The argument order matches this
        // method's parameter list exactly.
        return HttpService.createApi(RequestApi::class.java)
            .getUserLatestVideos(pageSize, lastTimestamp, targetUid, excluedVideoId, source)
            .schedulersAndHandleResult()
    }

    /**
     * 获取用户视频热度最高视频推荐
     * [targetUid] 用户id
     * [pageSize] 分页参数
     * [pageNumber] 页数
     * [excluedVideoId] 排除的视频 id
     * [source] 来源
     */
    fun getUserHotVideos(
        pageSize: Int,
        pageNumber: Int,
        targetUid: Int,
        excluedVideoId: Int,
        source: Int
    ): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Unlike getUserLatestVideos, this hot-ranking list pages by pageNumber instead of a
        // timestamp cursor, with the other arguments in the same order.
        return HttpService.createApi(RequestApi::class.java)
            .getUserHotVideos(pageSize, pageNumber, targetUid, excluedVideoId, source)
            .schedulersAndHandleResult()
    }

    /**
     * 收藏视频
     * @param videoId 视频id
     * @param pageCategoryId 视频所属分类id
     */
    fun favoriteVideo(
        videoId: Int, pageSource: String = "pqvideoApp-undefined",
        favoriteId: Int? = null,
        pageCategoryId: Int? = -1
    ): Observable<ResponseDataWrapper<FavoriteGroupResultBean>> {
        // pageSource is given as a named argument, and the remaining arguments follow in declared
        // position. favoriteId defaults to null when the caller names no group. pageCategoryId is
        // nullable with a default of -1, so a caller can still pass null explicitly.
        return HttpService.createApi(RequestApi::class.java)
            .favoriteVideo(videoId, pageSource = pageSource, favoriteId, pageCategoryId)
            .schedulersAndHandleResult()
    }

    /**
     * 取消收藏视频
     * @param videoId 视频id
     * @param pageCategoryId 视频所属分类id
     */
    fun unFavoriteVideo(
        videoId: Int,
        pageCategoryId: Int? = -1
    ): Observable<ResponseDataWrapper<String>> {
        // The same -1 default for pageCategoryId as favoriteVideo applies, so a favorite and an
        // un-favorite issued without a category send matching values.
        return HttpService.createApi(RequestApi::class.java)
            .unFavoriteVideo(videoId, pageCategoryId)
            .schedulersAndHandleResult()
    }

    /**
     * 关注用户
     * @param targetUid 需要关注的用户的uid
     */
    fun followUser(targetUid: Int, pageSource: String = "pqvideoApp-undefined"): Observable<ResponseDataWrapper<String>> {
        // When the caller gives no pageSource, the default string shared by the other reporting
        // methods in this class is sent.
        return HttpService.createApi(RequestApi::class.java).followUser(targetUid, pageSource)
            .schedulersAndHandleResult()
    }

    /**
     * 取关用户
     * @param targetUid 需要取消关注的用户的uid
     */
    fun unFollowUser(targetUid: Int): Observable<ResponseDataWrapper<String>> {
        return HttpService.createApi(RequestApi::class.java).unFollowUser(targetUid)
            .schedulersAndHandleResult()
    }

    /**
     * 综合搜索
     */
    fun searchKeyword(keyword: String): Observable<ResponseDataWrapper<SearchAllResultBean>> {
        // The fixed values 20 and 1 sit in the positions where searchVideo passes pageSize and
        // pageNo. The combined search therefore always requests one page of that size, and it has
        // no parameters for paging further.
        return HttpService.createApi(RequestApi::class.java).searchKeyword(keyword, 20, 1)
            .schedulersAndHandleResult()
    }

    /**
     * 视频搜索
     * @param pageSize 每页的记录条数
     * @param pageNo 页码
     */
    fun searchVideo(
        keyword: String,
        pageSize: Int,
        pageNo: Int
    ): Observable<ResponseDataWrapper<SearchVideoResultBean>> {
        // Arguments keep the keyword, pageSize, pageNo order. searchUser uses the same order, so
        // the two can share paging logic on the calling side.
        return HttpService.createApi(RequestApi::class.java)
            .searchVideo(keyword, pageSize, pageNo).schedulersAndHandleResult()
    }

    /**
     * 用户搜索
     * @param pageSize 每页的记录条数
     * @param pageNo 页码
     */
    fun searchUser(
        keyword: String,
        pageSize: Int,
        pageNo: Int
    ): Observable<ResponseDataWrapper<SearchUserResultBean>> {
        // Arguments keep the same order as searchVideo.
        return HttpService.createApi(RequestApi::class.java)
            .searchUser(keyword, pageSize, pageNo).schedulersAndHandleResult()
    }

    /**
     * 获取关注的视频列表
     * @param lastTimestamp 最后一条记录的发布时间戳
     */
    fun getFollowedVideoList(lastTimestamp: Long): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Page size is fixed at 20 here. lastTimestamp is the cursor, taken from the last item of
        // the previous batch.
        return HttpService.createApi(RequestApi::class.java)
            .getFollowedVideoList(20, lastTimestamp).schedulersAndHandleResult()
    }

    /**
     * 获取用户的关注列表
     */
    fun getUserIdols(): Observable<ResponseDataWrapper<List<UserIdolVO>>> {
        // No user id is passed, so whose follow list comes back depends on how HttpService
        // identifies the caller.
        return HttpService.createApi(RequestApi::class.java).getUserIdols()
            .schedulersAndHandleResult()
    }

    /**
     * 获取用户主页头部信息
     */
    fun getHomepagehead(targetUid: Int): Observable<ResponseDataWrapper<UserMainHeaderBean>> {
        // targetUid is forwarded unchanged to fetch the header data for that user's homepage.
        return HttpService.createApi(RequestApi::class.java).getHomepagehead(targetUid)
            .schedulersAndHandleResult()
    }

    /**
     * 刷新获取收藏列表
     * @param lastTimestamp 时间戳
     */
    fun getFavoriteVideos(
        lastTimestamp: Long,
        pageSize: Int,
        favoriteId: Int
    ): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Cursor paging within one favorite group: lastTimestamp marks where the previous batch
        // ended, and favoriteId selects the group. The argument order differs from the other list
        // methods, with the timestamp first.
        return HttpService.createApi(RequestApi::class.java)
            .getFavoriteVideos(lastTimestamp, pageSize, favoriteId).schedulersAndHandleResult()
    }


    /**
     * 获取推荐用户的分类标签
     */
    fun getRecommendUserTags(): Observable<ResponseDataWrapper<List<RecommendUserTagBean>>> {
        // Takes no arguments. The tag ids returned here are what getRecommendUserList expects as
        // tagId.
        return HttpService.createApi(RequestApi::class.java).getRecommendUserTags()
            .schedulersAndHandleResult()
    }

    /**
     * 获取推荐的用户列表
     * @param tagId 用户分类标签id
     */
    fun getRecommendUserList(
        tagId: Int,
        pageSize: Int,
        pageNumber: Int
    ): Observable<ResponseDataWrapper<List<RecommendUserBean>>> {
        // Arguments are forwarded in the order tagId, pageSize, pageNumber, matching this method's
        // parameter list.
        return HttpService.createApi(RequestApi::class.java)
            .getRecommendUserList(tagId, pageSize, pageNumber).schedulersAndHandleResult()
    }

    /**
     * 根据视频id查询视频
     * @param videoId 视频id
     */
    fun getVideoBeanById(
        videoId: Int,
        userId: Int
    ): Observable<ResponseDataWrapper<VideoBean>> {
        // Both the video id and a caller-supplied userId are sent, and the API comes from
        // createApi. Compare getVideoDetail, which returns the same VideoBean type without a user
        // id and through createLongVideoApi.
        return HttpService.createApi(RequestApi::class.java).getVideoBeanById(videoId, userId)
            .schedulersAndHandleResult()
    }

    /**
     * 查询视频详情接口
     */
    fun getVideoDetail(videoId: Int): Observable<ResponseDataWrapper<VideoBean>> {
        // This is the first method here to build its API through createLongVideoApi instead of
        // createApi. Switching the factory changes which HttpService configuration handles the
        // request.
        return HttpService.createLongVideoApi(RequestApi::class.java).getVideoDetail(videoId)
            .schedulersAndHandleResult()
    }

    /**
     * 填充播放记录相关
     * @param abInfoData 不参与ab实验，传空字符
     */
    fun addVideoPlayRecord(
        videoId: Int,
        pageSource: String = "pqvideoApp-undefined",
        abInfoData: String?,
        pageCategoryId: Int = -1
    ): Observable<ResponseDataWrapper<String>> {
        // abInfoData has no default and follows the defaulted pageSource, so a caller who wants
        // the default page source must pass abInfoData by name. A null abInfoData is forwarded as
        // is.
        return HttpService.createApi(RequestApi::class.java)
            .addVideoPlayRecord(videoId, pageSource, abInfoData, pageCategoryId)
            .schedulersAndHandleResult()
    }

    /**
     * 获取浏览记录列表数据
     * @param pageSize 展示个数
     * @param lastTimestamp 播放时间戳
     */
    fun getVideoPlayRecordList(
        pageSize: Int,
        lastTimestamp: Long
    ): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // The wrapper method name differs from the interface method it calls, videoPlayRecordList.
        // The list pages by the play-time cursor lastTimestamp.
        return HttpService.createApi(RequestApi::class.java)
            .videoPlayRecordList(pageSize, lastTimestamp).schedulersAndHandleResult()
    }

    /**
     * 获取个性化视频封面
     * @param videoId 视频id
     * @param targetUid 视频发布者id
     * @param pageSource 来源
     * @param abInfoData 不参与ab试验传空字符
     */
    fun getVideoMomentCover(
        videoId: Int,
        targetUid: Int,
        pageSource: String = "pqvideoApp-undefined",
        abInfoData: String = ""
    ): Observable<ResponseDataWrapper<String>> {
        // Here abInfoData is non-null and defaults to an empty string, whereas addVideoPlayRecord
        // takes a nullable abInfoData with no default.
        return HttpService.createApi(RequestApi::class.java)
            .getVideoMomentCover(videoId, targetUid, pageSource, abInfoData)
            .schedulersAndHandleResult()
    }

    /**
     * 获取举报理由
     */
    fun getReportReasons(): Observable<ResponseDataWrapper<List<ReportReasonGroup>>> {
        // Takes no arguments. The groups returned supply the reason values that reportVideo sends.
        return HttpService.createApi(RequestApi::class.java)
            .getReportReasons().schedulersAndHandleResult()
    }

    /**
     * 举报接口
     * [videoId] 举报视频id
     * [reason] 举报类型id
     */
    fun reportVideo(videoId: Int, reason: String): Observable<ResponseDataWrapper<String>> {
        // reason is sent as a String even though the KDoc calls it a type id, so callers must
        // convert any numeric id before calling.
        return HttpService.createApi(RequestApi::class.java).reportVideo(videoId, reason)
            .schedulersAndHandleResult()
    }

    /**
     * 上报浏览接口
     * [videoIds] 视频id
     * [sourcePage] 来源
     * [abInfoData] 不参与ab实验，传空字符
     * [pageCategoryId] 分类id
     */
    fun reportVideoBrowse(
        videoIds: String,
        sourcePage: String,
        abInfoData: String?,
        pageCategoryId: Int = -1
    ): Observable<ResponseDataWrapper<String>> {
        // videoIds is one String holding however many ids the caller joined together. No joining
        // or splitting happens in this method.
        return HttpService.createApi(RequestApi::class.java)
            .reportVideoBrowse(videoIds, sourcePage, abInfoData, pageCategoryId)
            .schedulersAndHandleResult()
    }

    /**
     * 修改用户信息
     * [nickName] 修改的昵称
     * [avatarUrl] 修改的头像
     */
    fun updateUserInfo(nickName: String, avatarUrl: String): Observable<ResponseDataWrapper<String>> {
        // Both nickName and avatarUrl are required non-null strings, so a caller changing only one
        // must still supply the current value of the other.
        return HttpService.createApi(RequestApi::class.java)
            .updateUserInfo(nickName, avatarUrl).schedulersAndHandleResult()
    }

    /**
     * 获取个人主页分享图
     * @param targetUid 用户id
     */
    fun getUserMainShareMomentCover(targetUid: Int): Observable<ResponseDataWrapper<String>> {
        // Forwards only targetUid. The String payload is returned unchanged to the caller.
        return HttpService.createApi(RequestApi::class.java)
            .getUserMainShareMomentCover(targetUid).schedulersAndHandleResult()
    }

    /**
     * 获取个人主页分享信息（微信）
     * @param targetUid 用户id
     */
    fun getUserMainShareWechatCover(targetUid: Int): Observable<ResponseDataWrapper<String>> {
        // Same shape as getUserMainShareMomentCover but a different endpoint. Both return a String
        // payload for the given user.
        return HttpService.createApi(RequestApi::class.java)
            .getUserMainShareWechatCover(targetUid)
            .schedulersAndHandleResult()
    }

    /**
     * 上报视频分享到微信按钮点击的接口
     * [videoId] 视频id
     * [targetUid] 视频作者id
     * [pageSource] 页面来源
     * [abInfoData] 不参与ab实验，传空字符
     * [pageCategoryId] 分类id
     */
    fun reportVideoShareWechatAction(
        videoId: Int,
        targetUid: Int,
        pageSource: String = "pqvideoApp-undefined",
        abInfoData: String = "",
        pageCategoryId: Int = -1
    ): Observable<ResponseDataWrapper<String>> {
        // targetUid is passed before videoId here, which is the reverse of this method's own
        // parameter order. Anyone reordering either list must check it against the RequestApi
        // declaration.
        return HttpService.createApi(RequestApi::class.java).reportVideoShareWechatAction(
            targetUid,
            videoId,
            pageSource,
            abInfoData,
            pageCategoryId
        )
            .schedulersAndHandleResult()
    }

    /**
     * 获取OSS临时token接口
     * [type] 上传场景
     * [fileType] 上传文件类型
     */
    fun getOssTempToken(
        @UploadSceneType type: Int = 2,
        @UploadFileType fileType: Int = 1
    ): Observable<ResponseDataWrapper<OssToken>> {
        // When callers omit them, the defaults 2 and 1 are sent. The UploadSceneType and
        // UploadFileType annotations mark which constant sets these ints belong to.
        return HttpService.createApi(RequestApi::class.java)
            .getOssTempToken(type, fileType).schedulersAndHandleResult()
    }

    /**
     * 获取v3视频简单信息
     */
    fun getVideoSimpleDetail(
        videoId: Int,
        targetUid: Int? = null
    ): Observable<ResponseDataWrapper<VideoSimpleDetail>> {
        // targetUid defaults to null and is forwarded nullable, so the request can be made with
        // only a video id.
        return HttpService.createApi(RequestApi::class.java).getVideoSimpleDetail(videoId, targetUid)
            .schedulersAndHandleResult()
    }

    /**
     * 修改视频信息
     * [videoId] 视频id
     * [coverImgPath] 封面图片path
     * [coverImgWidth] 封面图像素宽
     * [coverImgHeight] 封面图像素高
     * [title] 更改的视频名称
     * [viewStatus] 查看权限
     * [videoCollectionId] 合辑id
     */
    fun updateVideo(
        videoId: Int,
        coverImgPath: String?,
        coverImgWidth: Int,
        coverImgHeight: Int,
        title: String,
        viewStatus: Int,
        videoCollectionId: Int?
    ): Observable<ResponseDataWrapper<String>> {
        // Arguments are forwarded one-to-one in declaration order. coverImgPath and
        // videoCollectionId may be null, while the width and height are always sent as ints.
        return HttpService.createApi(RequestApi::class.java)
            .updateVideo(
                videoId,
                coverImgPath,
                coverImgWidth,
                coverImgHeight,
                title,
                viewStatus,
                videoCollectionId
            ).schedulersAndHandleResult()
    }

    /**
     * 删除视频接口
     */
    fun deleteVideo(videoId: Int): Observable<ResponseDataWrapper<String>> {
        // Takes only the video id. The result is the usual String-typed wrapper that the other
        // write calls here return.
        return HttpService.createApi(RequestApi::class.java).deleteVideo(videoId)
            .schedulersAndHandleResult()
    }

    /**
     * 获取微信分享信息
     */
    fun getWechatShareInfo(
        videoId: Int,
        pageSource: String
    ): Observable<ResponseDataWrapper<VideoShareWechatInfo>> {
        // Calling toString() on a String returns that same string, so pageSource reaches the
        // interface unchanged.
        return HttpService.createLongVideoApi(RequestApi::class.java).getWechatShareInfo(videoId, pageSource.toString())
            .schedulersAndHandleResult()
    }

    /**
     * 获取朋友圈分享信息
     */
    fun getMomentShareInfo(
        videoId: Int,
        pageSource: String
    ): Observable<ResponseDataWrapper<String>> {
        // The same pageSource string fills both the second and the third arguments of the
        // interface call.
        return HttpService.createLongVideoApi(RequestApi::class.java).getMomentShareInfo(
            videoId,
            pageSource.toString(),
            pageSource.toString()
        ).schedulersAndHandleResult()
    }

    /**
     * 查询首页热搜词
     */
    fun getSearchHotWords(): Observable<ResponseDataWrapper<List<HotSearchWord>>> {
        // Takes no arguments and uses the createLongVideoApi factory, as the other methods from
        // getVideoDetail onward partly do.
        return HttpService.createLongVideoApi(RequestApi::class.java).getSearchHotWords()
            .schedulersAndHandleResult()
    }

    /**
     * 查询启动页图片
     */
    fun getSplashPicture(currentDate:String): Observable<ResponseDataWrapper<SplashImageInfo>> {
        // currentDate is a caller-formatted string forwarded unchanged. No date formatting happens
        // in this method.
        return HttpService.createLongVideoApi(RequestApi::class.java).getSplashPicture(currentDate)
            .schedulersAndHandleResult()
    }

    /**
     * 视频播放上报
     */
    fun videoRealPlayReport(
        videoId: Int,
        pageSource: String,
        pageCategoryId: Int = -1
    ): Observable<ResponseDataWrapper<String>> {
        // Reads the shared currentUser at call time. If no user is set, or its uid is null, 0 is
        // sent in its place, so the report still goes out for a logged-out session.
        val userId = currentUser?.uid ?: 0
        // The id is resolved here, so callers do not supply one. A user change between
        // subscriptions is picked up on the next call to this method.
        return HttpService.createLongVideoApi(RequestApi::class.java).videoRealPlayReport(
            videoId,
            pageSource,
            userId,
            pageCategoryId
        )
            .schedulersAndHandleResult()
    }

    /**
     * 视频行为上报
     */
    fun videoActionReport(
        videoId: Int,
        pageSource: String,
        businessType: String,
        pageCategoryId: Int
    ): Observable<ResponseDataWrapper<String>> {
        // Uses the same uid-or-0 fallback as videoRealPlayReport, evaluated when the Observable is
        // built rather than when it is subscribed.
        val userId = currentUser?.uid ?: 0
        // businessType comes first and videoId third in this call, which differs from this
        // method's parameter order. The order here must keep matching RequestApi's declaration.
        return HttpService.createLongVideoApi(RequestApi::class.java).videoActionReport(
            businessType,
            pageSource,
            videoId,
            userId,
            pageCategoryId
        )
            .schedulersAndHandleResult()
    }

    /**
     * Keeps the process-wide instance. The lazy delegate with SYNCHRONIZED mode makes the first
     * access from any thread build the one RequestService, and later reads get that same object.
     */
    companion object {
        /**
         * Renaming the property getter to instanceValue keeps it from colliding on the JVM with
         * the explicit getInstance() below, because both would otherwise compile to a method named
         * getInstance.
         */
        @get:JvmName("instanceValue")
        val instance: RequestService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RequestService() }
        /**
         * Returns the same lazy instance, so Kotlin callers using instance and callers of
         * getInstance() share one object.
         */
        fun getInstance() = instance
    }
}
