/*
 * Gives callers one shared object for the app's server calls about videos, follows, comments,
 * search, system config, paid activities, the user's own uploads, music categories, share-space
 * statistics and a debug check. Every method gets a RequestApi implementation from HttpService and
 * calls one RequestApi method. All methods but reportSendVideo use the long-video factory;
 * reportSendVideo uses the produce factory. Each method passes the resulting Observable through
 * schedulersAndHandleResult and returns it. The class keeps no fields of its own, but the view,
 * play, real-play and action reports read the current user's uid and App.get().playId each time
 * they run, so those values are taken when the call is built.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.App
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
import com.cytelix.piaoquanvideoplus.common.upload.UploadFileType
import com.cytelix.piaoquanvideoplus.common.upload.UploadSceneType
import com.cytelix.piaoquanvideoplus.http.HttpService
import com.cytelix.piaoquanvideoplus.http.ResponseDataWrapper
import com.cytelix.piaoquanvideoplus.util.schedulersAndHandleResult
import com.cytelix.piaoquanvideoplus.util.getCurrentUser
import kotlin.LazyThreadSafetyMode
import rx.Observable

/**
 * The private constructor leaves the lazy companion property as the only way to create this class,
 * so every caller shares the one instance.
 */
class RequestService private constructor() {
    companion object {
        /**
         * A Kotlin property named instance would give Java a getter called getInstance(), which
         * would clash on the JVM with the explicit getInstance() below. Renaming the getter to
         * instanceValue avoids that clash. The SYNCHRONIZED lazy builds the object under a lock on
         * first access, so threads that race on the first access still get the same instance.
         */
        @get:JvmName("instanceValue")
        val instance: RequestService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RequestService() }

        /**
         * JvmStatic lets Java callers write RequestService.getInstance() without going through the
         * Companion object; it returns the same lazily built instance.
         */
        @JvmStatic
        fun getInstance() = instance
    }

    //region video

    fun getVideoCategories(): Observable<ResponseDataWrapper<CategoryResponseBean>> {
        // Takes no arguments; the category list is returned as a single CategoryResponseBean
        // inside the wrapper.
        val api = HttpService.createLongVideoApi(RequestApi::class.java).getVideoCategories()
        return schedulersAndHandleResult(api)
    }

    /**
     * Every argument is forwarded unchanged and in declared order. Callers that omit the trailing
     * ones send sceneType 1, h5MsgVid 0 and empty strings for pageSource, cutBoard and
     * cutBoardInfo. categoryIdJson is passed as a plain String, so this method neither builds nor
     * checks the JSON.
     */
    fun getCategoryVideoList(categoryIdJson: String, pageNo: Int, pageSize: Int, sceneType: Int = 1, pageSource: String = "", h5MsgVid: Int = 0, cutBoard: String = "", cutBoardInfo: String = ""): Observable<ResponseDataWrapper<MutableList<VideoBean>>> {
        val api = HttpService.createLongVideoApi(RequestApi::class.java).getCategoryVideoList(categoryIdJson, pageNo, pageSize, sceneType, pageSource, h5MsgVid, cutBoard, cutBoardInfo)
        return schedulersAndHandleResult(api)
    }

    /**
     * Forwards the current video id, page size and page source unchanged; the result is a
     * read-only List, unlike the MutableList from getCategoryVideoList.
     */
    fun getRecommendVideos(currentVideoId: Int, pageSize: Int, pageSource: String): Observable<ResponseDataWrapper<List<VideoBean>>> {
        val api = HttpService.createLongVideoApi(RequestApi::class.java).getRecommendVideos(currentVideoId, pageSize, pageSource)
        return schedulersAndHandleResult(api)
    }

    /**
     * A non-empty videoIds takes priority over videoId; only an empty videoIds falls back to
     * videoId as text. For example, videoId 42 with videoIds "" sends "42", while videoIds "7,8"
     * sends "7,8" and ignores 42. With no current user the uid sent is 0, and a null abInfoData
     * becomes "". The uid and playId are added between pageSource and recommendId, so the order of
     * these arguments must match RequestApi.videoViewReport.
     */
    fun videoViewReport(videoId: Int, pageSource: String, videoIds: String = "", recommendId: String = "", recommendLogVO: String = "", abInfoData: String? = "", pageCategoryId: Int = 0, extParams: String = ""): Observable<ResponseDataWrapper<String>> {
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).videoViewReport(
                videoIds.takeUnless { it.isEmpty() } ?: videoId.toString(), pageSource, getCurrentUser()?.uid
                ?: 0, App.get().playId, recommendId, recommendLogVO, abInfoData ?: "", pageCategoryId, extParams
        ))
    }

    /**
     * Unlike the view report, videoId is sent as an Int. The uid (0 with no user) and
     * App.get().playId are added after actionTriggerType. A null abInfoData is sent as "".
     */
    fun videoPlayReport(videoId: Int, pageSource: String, autoType: Int, actionTriggerType: String = "", recommendId: String = "", recommendLogVO: String = "", abInfoData: String? = "", pageCategoryId: Int = 0, extParams: String = ""): Observable<ResponseDataWrapper<String>> {
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).videoPlayReport(
                videoId, pageSource, autoType, actionTriggerType, getCurrentUser()?.uid ?: 0, App.get().playId,
                recommendId, recommendLogVO, abInfoData ?: "", pageCategoryId, extParams
        ))
    }

    /**
     * Sends the same fields as videoPlayReport except autoType and actionTriggerType. The uid
     * falls back to 0, playId is read at call time, and a null abInfoData is sent as "".
     */
    fun videoRealPlayReport(videoId: Int, pageSource: String, recommendId: String = "", recommendLogVO: String = "", abInfoData: String? = "", pageCategoryId: Int = 0, extParams: String = ""): Observable<ResponseDataWrapper<String>> {
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).videoRealPlayReport(
                videoId, pageSource, getCurrentUser()?.uid ?: 0, App.get().playId, recommendId, recommendLogVO, abInfoData ?: "", pageCategoryId, extParams
        ))
    }

    /**
     * The arguments are reordered for RequestApi: businessType goes first, then pageSource, then
     * videoId, then uid (0 with no user) and playId. The three share ids follow abInfoData.
     * Swapping parameters here without changing RequestApi.videoActionReport would send values in
     * the wrong slots.
     */
    fun videoActionReport(videoId: Int, pageSource: String, businessType: String, recommendId: String = "", recommendLogVO: String = "", abInfoData: String? = "", rootLaunchShareId: String = "", parentShareId: String = "", shareId: String = "", pageCategoryId: Int = 0, extParams: String = ""): Observable<ResponseDataWrapper<String>> {
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).videoActionReport(
                businessType, pageSource, videoId, getCurrentUser()?.uid
                ?: 0, App.get().playId, recommendId, recommendLogVO, abInfoData ?: "", rootLaunchShareId, parentShareId, shareId, pageCategoryId, extParams
        ))
    }

    /**
     * Unlike the other reports, this adds no uid or playId. Every argument has a default: empty
     * strings, shareDepth 1, shareObjectId 0, type 1 and pageCategoryId 0, so a bare call still
     * sends a complete set of fields.
     */
    fun videoShareReport(rootLaunchShareId: String = "", parentShareId: String = "", shareId: String = "", rootShareId: String = "", pageSource: String = "", shareDepth: Int = 1, shareObjectId: Int = 0, type: Int = 1, pageCategoryId: Int = 0): Observable<ResponseDataWrapper<String>> {
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).videoShareReport(
                rootLaunchShareId, parentShareId, shareId, rootShareId, pageSource, shareDepth, shareObjectId, type, pageCategoryId
        ))
    }

    fun getWechatShareInfo(videoId: Int, pageSource: String): Observable<ResponseDataWrapper<VideoShareWechatInfo>> {
        // Forwards the video id and page source; the reply is a VideoShareWechatInfo object.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getWechatShareInfo(videoId, pageSource))

    }

    fun getMomentShareInfo(videoId: Int, pageSource: String): Observable<ResponseDataWrapper<String>> {
        // pageSource is passed twice, as both the second and the third argument of
        // RequestApi.getMomentShareInfo, so both fields always carry the same value.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getMomentShareInfo(videoId, pageSource, pageSource))
    }

    fun reportVideoShareWechatAction(videoId: Int, pageSource: String = "", abInfoData: String? = ""): Observable<ResponseDataWrapper<String>> {
        // abInfoData is forwarded as given, null included; unlike the view, play and action
        // reports, it is not turned into "" here.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).reportVideoShareWechatAction(videoId, pageSource, abInfoData))
    }

    fun reportVideoShareH5Action(videoId: Int, pageSource: String = "", abInfoData: String? = ""): Observable<ResponseDataWrapper<String>> {
        // Same shape as reportVideoShareWechatAction, including passing a null abInfoData through
        // unchanged; only the RequestApi endpoint differs.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).reportVideoShareH5Action(videoId, pageSource, abInfoData))
    }

    fun getReportReasons(): Observable<ResponseDataWrapper<List<ReportReasonGroup>>> {
        // Returns the report reasons as groups, presumably for display before reportVideo is
        // called with a chosen reason string.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getReportReasons())
    }

    fun reportVideo(videoId: Int, reason: String): Observable<ResponseDataWrapper<String>> {
        // The reason is forwarded as free text, and the reply is only a String.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).reportVideo(videoId, reason))
    }

    fun getVideoDetail(videoId: Int): Observable<ResponseDataWrapper<VideoBean>> {
        // Fetches one video by its Int id.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getVideoDetail(videoId))
    }

    fun favoriteVideo(pageSource: String, videoId: Int, recommendId: String = "", recommendLogVO: String = "", abInfoData: String = "", extParams: String = ""): Observable<ResponseDataWrapper<String>> {
        // abInfoData here is a non-null String with a default of "", so no null coercion is
        // needed. The recommendation fields default to empty strings.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).favoriteVideo(pageSource, videoId, recommendId, recommendLogVO, abInfoData, extParams))
    }

    fun unFavoriteVideo(videoId: Int): Observable<ResponseDataWrapper<String>> {
        // Takes only the video id; none of the page source or recommendation fields sent by
        // favoriteVideo are sent here.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).unFavoriteVideo(videoId))
    }

    fun getFavoriteFolder(targetUid: Int): Observable<ResponseDataWrapper<List<GroupBean>>> {
        // Returns the favorite groups of the given user id.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getFavoriteFolder(targetUid))
    }

    fun getFavoriteList(favoriteId: Int, pageSize: Int, lastTimestamp: Long): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Forwards folder id, page size and lastTimestamp unchanged, and returns a plain list of
        // videos.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getFavoriteList(favoriteId, pageSize, lastTimestamp))
    }

    fun getOssTempToken(@UploadSceneType type: Int = 2, @UploadFileType fileType: Int = 1): Observable<ResponseDataWrapper<OssToken>> {
        // Defaults send scene type 2 and file type 1. The annotations on the parameters only mark
        // which constant sets the values come from; the values are forwarded without checks.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getOssTempToken(type, fileType))
    }

    fun unInterestVideo(videoId: Int, pageSource: String): Observable<ResponseDataWrapper<String>> {
        // Forwards the video id and page source.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).unInterestVideo(videoId, pageSource))
    }

    //endregion

    //region follower

    fun getUpdateFollowers(lastTimestamp: Long): Observable<ResponseDataWrapper<List<UpdateFollower>>> {
        // Only lastTimestamp is sent; the list of followers with updates comes back as
        // UpdateFollower items.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getUpdateFollowers(lastTimestamp))
    }

    fun getFollowList(lastTimestamp: Long, pageSize: Int): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Note the argument order, lastTimestamp before pageSize, which matches the RequestApi
        // call.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getFollowList(lastTimestamp, pageSize))
    }

    fun getFollowSingleList(targetUid: Int, lastTimestamp: Long, pageSize: Int): Observable<ResponseDataWrapper<SingleFollowData>> {
        // Scoped to one followed user; the reply is a single SingleFollowData object, not a list.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getFollowSingleList(targetUid, lastTimestamp, pageSize))
    }

    fun getFollowUpdateInfo(): Observable<ResponseDataWrapper<FollowUpdateSummary>> {
        // Takes no arguments and returns a FollowUpdateSummary.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getFollowUpdateInfo())
    }

    //endregion

    //region comment

    fun getVideoComments(pageSize: Int, pageNum: Int, videoId: Int, oneLayerNum: Int = 1, twoLayerNum: Int = 3, sortType: Int = 0, commentTwoNum: Int = 10): Observable<ResponseDataWrapper<CommentBeanWrapper>> {
        // Only pageSize, pageNum and videoId are required. The rest default to oneLayerNum 1,
        // twoLayerNum 3, sortType 0 and commentTwoNum 10, and all of them are forwarded in
        // declared order.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getVideoComments(pageSize, pageNum, videoId, oneLayerNum, twoLayerNum, sortType, commentTwoNum))
    }

    fun getVideoSecondComments(pageSize: Int, pageNum: Int, videoId: Int, topCommentId: String, sortType: Int = 0): Observable<ResponseDataWrapper<SecondCommentBeanWrapper>> {
        // Second-level comments are keyed by the String topCommentId together with the Int
        // videoId; sortType defaults to 0.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getVideoSecondComments(pageSize, pageNum, videoId, topCommentId, sortType))
    }

    fun sendComment(videoId: Int, content: String): Observable<ResponseDataWrapper<CommentBean>> {
        // Returns the created CommentBean, so callers can show the new comment from the reply.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).sendComment(videoId, content))
    }

    fun sendSecondComment(topCommentId: String, repliedCommentId: String, replyType: Int, content: String): Observable<ResponseDataWrapper<SecondCommentBean>> {
        // Both ids are Strings, and replyType is forwarded unchanged; the reply is the created
        // SecondCommentBean.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).sendSecondComment(topCommentId, repliedCommentId, replyType, content))
    }

    fun commentPraise(commentId: String, status: Int, type: Int = 1): Observable<ResponseDataWrapper<String>> {
        // type defaults to 1; status and type are forwarded as given.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).commentPraise(commentId, status, type))
    }

    fun commentStep(commentId: String, status: Int, type: Int = 1): Observable<ResponseDataWrapper<String>> {
        // Has the same signature and defaults as commentPraise and differs only in the RequestApi
        // endpoint it calls.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).commentStep(commentId, status, type))
    }

    fun commentReport(videoId: Int, commentId: String): Observable<ResponseDataWrapper<String>> {
        // Needs both the video id and the comment id; no reason text is sent, unlike reportVideo.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).commentReport(videoId, commentId))
    }

    fun commentDelete(commentId: String, type: Int): Observable<ResponseDataWrapper<String>> {
        // type has no default here, unlike commentPraise and commentStep.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).commentDelete(commentId, type))
    }

    //endregion

    //region search

    fun getSearchHotWords(): Observable<ResponseDataWrapper<List<HotSearchWord>>> {
        // Takes no arguments.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getSearchHotWords())
    }

    fun searchKeyword(keyword: String): Observable<ResponseDataWrapper<SearchAllResultBean>> {
        // The two trailing arguments are fixed at 10 and 1, so callers of searchKeyword cannot
        // change them. searchVideo and searchUser pass the caller's pageSize and pageNo instead.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).searchKeyword(keyword, 10, 1))
    }

    fun searchVideo(keyword: String, pageSize: Int, pageNo: Int): Observable<ResponseDataWrapper<SearchVideoResultBean>> {
        // Forwards keyword, pageSize and pageNo in that order.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).searchVideo(keyword, pageSize, pageNo))
    }

    fun searchUser(keyword: String, pageSize: Int, pageNo: Int): Observable<ResponseDataWrapper<SearchUserResultBean>> {
        // Same argument order as searchVideo; the result type is SearchUserResultBean.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).searchUser(keyword, pageSize, pageNo))
    }

    fun getSearchRecommendVideos(pageNo: Int): Observable<ResponseDataWrapper<List<SearchHotVideo>>> {
        // Only a page number is sent; no page size is passed.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getSearchRecommendVideos(pageNo))

    }

    fun searchReport(keyword: String, searchType: Int): Observable<ResponseDataWrapper<String>> {
        // Forwards the keyword and searchType unchanged; the reply is a String.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).searchReport(keyword, searchType))
    }

//endregion

    //region system

    fun getConfig(): Observable<ResponseDataWrapper<SysConfig>> {
        // Takes no arguments and returns SysConfig.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getConfig())

    }

    //endregion

    //region activity

    fun payActivityMoney(productType: Int, paymentType: Int, appActivityId: Int, appActivityAmount: Long): Observable<ResponseDataWrapper<ActivityPaymentInfo>> {
        // The amount is a Long while the ids and types are Ints. The reply is ActivityPaymentInfo.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).payActivityMoney(productType, paymentType, appActivityId, appActivityAmount))
    }

    fun getOrderStatus(orderId: String): Observable<ResponseDataWrapper<Int>> {
        // The order status arrives as an Int inside the wrapper.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getOrderStatus(orderId))

    }

    fun inviteFriendJoin(appActivityId: Int): Observable<ResponseDataWrapper<ActivityShareInfo>> {
        // Returns ActivityShareInfo for the given activity id.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).inviteFriendJoin(appActivityId))
    }

    fun getActivityInfo(): Observable<ResponseDataWrapper<ActivityInfo>> {
        // Takes no arguments and returns ActivityInfo.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getActivityInfo())
    }

    //endregion

    //region mine

    fun getVideosById(videoIds: String): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Several ids travel in one String, and the result is a list of VideoBean.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getVideosById(videoIds))

    }

    fun deleteVideo(videoId: Int): Observable<ResponseDataWrapper<String>> {
        // Takes only the Int video id.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).deleteVideo(videoId))

    }

    /**
     * All twelve values are forwarded in declared order. videoPath has no default but may be null.
     * title, descr and coverImgPath default to null, rotate to 0 and viewStatus to 1. Returns the
     * created VideoBean.
     */
    fun sendVideo(totalTime: Int, width: Int, height: Int, coverImgWidth: Int, coverImgHeight: Int, fileExtensions: String, videoPath: String?, title: String? = null, descr: String? = null, rotate: Int = 0, coverImgPath: String? = null, viewStatus: Int = 1): Observable<ResponseDataWrapper<VideoBean>> {
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).sendVideo(totalTime, width, height, coverImgWidth, coverImgHeight, fileExtensions, videoPath, title, descr, rotate, coverImgPath, viewStatus))
    }

    fun reportSendVideo(projectId: String, videoId: Long): Observable<ResponseDataWrapper<String>> {
        // This is the only method that uses HttpService.createProduceApi rather than
        // createLongVideoApi. It also takes videoId as a Long, where the other methods use Int.
        return schedulersAndHandleResult(HttpService.createProduceApi(RequestApi::class.java).reportSendVideo(projectId, videoId))
    }

    fun updateVideo(videoId: Int, coverImgPath: String?, coverImgWidth: Int, coverImgHeight: Int, title: String, desc: String, viewStatus: Int): Observable<ResponseDataWrapper<VideoBean>> {
        // The caller's values go through in order, followed by a fixed trailing 1 that callers
        // cannot set.
        return schedulersAndHandleResult(
                HttpService.createLongVideoApi(RequestApi::class.java).updateVideo(
                        videoId,
                        coverImgPath, coverImgWidth, coverImgHeight, title, desc, viewStatus, 1
                )
        )
    }

    fun getCoverImagePaths(videoId: Int? = null, videoPath: String? = null, totalTime: Int? = null): Observable<ResponseDataWrapper<VideoFramesBean>> {
        // All three parameters are nullable and default to null, so a caller can supply a video
        // id, a path with a duration, or any mix; nulls are forwarded as null.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getCoverImagePaths(videoId, videoPath, totalTime))
    }

    fun getStsToken(type: Int = 2, fileType: Int = 1): Observable<ResponseDataWrapper<OssStsToken>> {
        // Uses the same defaults as getOssTempToken (2 and 1) but without its parameter
        // annotations, and returns an OssStsToken rather than an OssToken.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getStsToken(type, fileType))
    }

    fun getMinePageVideoAndFavoriteData(targetUid: Int, sortType: Int): Observable<ResponseDataWrapper<MinePageVideoAndFavoriteData>> {
        // Forwards the target user id and sort type; both video and favorite data come back in one
        // MinePageVideoAndFavoriteData.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getMinePageVideoAndFavoriteData(targetUid, sortType))
    }

    //endregion

    //region upload

    fun videoChooseMusicCategory(pageNo: Int, pageSize: Int): Observable<ResponseDataWrapper<VideoChooseMusicCategoryNameBean>> {
        // The first argument is the fixed string "speedApp-category"; callers only pick pageNo and
        // pageSize.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).videoChooseMusicCategory("speedApp-category", pageNo, pageSize))
    }

    //endregion

    //region share space

    fun shareRecordList(lastTimestamp: Long, pageSize: Int): Observable<ResponseDataWrapper<List<VideoBean>>> {
        // Takes lastTimestamp before pageSize, like getFollowList.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).shareRecordList(lastTimestamp, pageSize))
    }

    fun getShareSpaceCountInfo(shareId: String): Observable<ResponseDataWrapper<ShareSpaceCountInfo>> {
        // Returns the counts for one share id.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getShareSpaceCountInfo(shareId))
    }

    fun getShareSpaceComment(shareId: String, pageNum: Int, pageSize: Int): Observable<ResponseDataWrapper<List<ShareSpaceComment>>> {
        // Share-space lists page by pageNum and pageSize, not by timestamp.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getShareSpaceComment(shareId, pageNum, pageSize))
    }

    fun getShareSpacePlay(shareId: String, pageNum: Int, pageSize: Int): Observable<ResponseDataWrapper<List<ShareSpaceActionUser>>> {
        // getShareSpacePlay, getShareSpaceShare and getShareSpaceFavorite share the same
        // parameters and ShareSpaceActionUser list type, and differ only in the RequestApi
        // endpoint.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getShareSpacePlay(shareId, pageNum, pageSize))
    }

    fun getShareSpaceShare(shareId: String, pageNum: Int, pageSize: Int): Observable<ResponseDataWrapper<List<ShareSpaceActionUser>>> {
        // Same shape as getShareSpacePlay.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getShareSpaceShare(shareId, pageNum, pageSize))
    }

    fun getShareSpaceFavorite(shareId: String, pageNum: Int, pageSize: Int): Observable<ResponseDataWrapper<List<ShareSpaceActionUser>>> {
        // Same shape as getShareSpacePlay.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).getShareSpaceFavorite(shareId, pageNum, pageSize))
    }

    //endregion

    //region debug mode

    fun debugModeAvailable(mid: String): Observable<ResponseDataWrapper<Boolean>> {
        // The raw string is wrapped in a Mid object before sending, so RequestApi receives a Mid
        // rather than a String. The answer arrives as a Boolean inside the wrapper.
        return schedulersAndHandleResult(HttpService.createLongVideoApi(RequestApi::class.java).debugModeAvailable(Mid(mid)))
    }

    //endregion

}
