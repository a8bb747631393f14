/*
 * Gives the video-creation screens one shared entry point for their remote calls. Each method gets
 * a CreateApi proxy from HttpService, calls the matching endpoint with its arguments unchanged,
 * and returns the Observable after passing it through schedulersAndHandleResult. Most methods get
 * the proxy from createProduceApi. musicSearch, createMediaSearch, createMediaRecommend and
 * getVideoAddressById instead use createApi with an explicit base URL and a true flag. The class
 * keeps no state between calls, so its methods carry no ordering requirement.
 */
package com.cytelix.piaoquanvideoplus.api

import com.cytelix.piaoquanvideoplus.bean.FavoriteBean
import com.cytelix.piaoquanvideoplus.bean.OssStsToken
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicCategoryNameBean
import com.cytelix.piaoquanvideoplus.http.HttpService
import com.cytelix.piaoquanvideoplus.http.ResponseDataWrapper
import com.cytelix.piaoquanvideoplus.util.schedulersAndHandleResult
import com.cytelix.piaoquanvideoplus.videocreate.FavoriteVoice
import com.cytelix.piaoquanvideoplus.videocreate.MediaSearchParam
import com.cytelix.piaoquanvideoplus.videocreate.MediaSearchRequestBody
import com.cytelix.piaoquanvideoplus.videocreate.MediaSearchResult
import com.cytelix.piaoquanvideoplus.videocreate.MusicSearchRequestBody
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.VideoClipBgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.VoiceData

import rx.Observable

/**
 * Stateless wrapper. Use the shared object through instance or getInstance, although the default
 * public constructor still allows new ones.
 */
class CreateService {

    fun listAllVoices(): Observable<ResponseDataWrapper<List<VoiceData>>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .listAllVoices()
                .schedulersAndHandleResult()
    }

    /**
     * All three strings are forwarded without checks, so an empty or malformed voiceConfig reaches
     * the server as given.
     */
    fun favoriteVoice(name: String, voice: String, voiceConfig: String): Observable<ResponseDataWrapper<Long>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .favoriteVoice(name, voice, voiceConfig)
                .schedulersAndHandleResult()
    }

    /**
     * Removes a favorite by its numeric favoriteId, not by the voice key that favoriteVoice sends.
     */
    fun unFavoriteVoice(favoriteId: Long): Observable<ResponseDataWrapper<String>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .unFavoriteVoice(favoriteId)
                .schedulersAndHandleResult()
    }

    fun listFavoriteVoices(): Observable<ResponseDataWrapper<List<FavoriteVoice>>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .listFavoriteVoices()
                .schedulersAndHandleResult()
    }

    fun getAllBgmCates(): Observable<ResponseDataWrapper<List<VideoChooseMusicCategoryNameBean>>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .getAllBgmCates()
                .schedulersAndHandleResult()
    }

    /**
     * pageNo and pageSize are forwarded without range checks, so zero or negative values are left
     * to the server.
     */
    fun pageCateBgm(cateId: Int, pageNo: Int, pageSize: Int): Observable<ResponseDataWrapper<VideoClipBgMusicBean>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .pageCateBgm(cateId, pageNo, pageSize)
                .schedulersAndHandleResult()
    }


    /**
     * Takes the same parameters and returns the same result type as pageCateBgm but calls the V2
     * endpoint. Callers choose which one to use; this class does not.
     */
    fun pageCateBgmV2(cateId: Int, pageNo: Int, pageSize: Int): Observable<ResponseDataWrapper<VideoClipBgMusicBean>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .pageCateBgmV2(cateId,pageNo,pageSize)
                .schedulersAndHandleResult()
    }

    /**
     * Packs the keyword and paging values into one MusicSearchRequestBody instead of passing them
     * separately, and asks for a fresh proxy on every call.
     */
    fun musicSearch(keyWord: String, pageNo: Int, pageSize: Int): Observable<ResponseDataWrapper<VideoClipBgMusicBean>> {
        return HttpService.createApi(CreateApi::class.java, "https://search-material.service.example/", true)
                .musicSearch(MusicSearchRequestBody(keyWord, pageNo, pageSize))
                .schedulersAndHandleResult()
    }


    /**
     * Wraps requestId, token, data, msgType and relationSessionId into one MediaSearchRequestBody
     * in that order.
     */
    fun createMediaSearch(requestId: Int, token: String, data: MediaSearchParam, msgType: String, relationSessionId: String): Observable<ResponseDataWrapper<MediaSearchResult>> {
        return HttpService.createApi(CreateApi::class.java, "https://search-material.service.example/", true)
                .createMediaSearch(MediaSearchRequestBody(requestId, token, data, msgType, relationSessionId))
                .schedulersAndHandleResult()
    }


    /**
     * Builds exactly the same body as createMediaSearch and differs only in the CreateApi method
     * it calls. A field added to MediaSearchRequestBody has to be supplied in both.
     */
    fun createMediaRecommend(requestId: Int, token: String, data: MediaSearchParam, msgType: String, relationSessionId: String): Observable<ResponseDataWrapper<MediaSearchResult>> {
        return HttpService.createApi(CreateApi::class.java, "https://search-material.service.example/", true)
                .createMediaRecommend(MediaSearchRequestBody(requestId, token, data, msgType, relationSessionId))
                .schedulersAndHandleResult()
    }

    /**
     * Both arguments may be null and are forwarded as null without defaults.
     */
    fun getVideoAddressById(outSideChannel: String?, outSideVideos: String?): Observable<ResponseDataWrapper<List<String>>> {
        return HttpService.createApi(CreateApi::class.java, "https://search-material.service.example/", true)
                .getVideoAddressById(outSideChannel, outSideVideos)
                .schedulersAndHandleResult()
    }

    /**
     * unFavoriteBgm takes the same kind of Long id. The V2 pair instead keys music by a String
     * musicId, with originType added when favoriting.
     */
    fun favoriteBgm(bgmId: Long): Observable<ResponseDataWrapper<Long>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .favoriteBgm(bgmId)
                .schedulersAndHandleResult()
    }


    fun favoriteBgmV2(musicId: String, originType: Int): Observable<ResponseDataWrapper<Long>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .favoriteBgmV2(musicId, originType)
                .schedulersAndHandleResult()
    }

    fun unFavoriteBgm(bgmId: Long): Observable<ResponseDataWrapper<Long>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .unFavoriteBgm(bgmId)
                .schedulersAndHandleResult()
    }


    /**
     * Takes only musicId, with no originType, unlike favoriteBgmV2.
     */
    fun unFavoriteBgmV2(musicId: String): Observable<ResponseDataWrapper<Long>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .unFavoriteBgmV2(musicId)
                .schedulersAndHandleResult()
    }

    /**
     * Pages by a lastTimestamp cursor plus pageSize rather than a page number. The timestamp is
     * forwarded as a Long without adjustment.
     */
    fun listUserFavoriteBgms(lastTimestamp: Long, pageSize: Int): Observable<ResponseDataWrapper<List<FavoriteBean>>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .listUserFavoriteBgms(lastTimestamp, pageSize)
                .schedulersAndHandleResult()
    }


    fun listUserFavoriteBgmsV2( lastTimestamp: Long, pageSize: Int): Observable<ResponseDataWrapper<List<FavoriteBean>>>{
        return HttpService.createProduceApi(CreateApi::class.java)
                .listUserFavoriteBgmsV2(lastTimestamp,pageSize)
                .schedulersAndHandleResult()
    }

    fun phraseSentence(text: String): Observable<ResponseDataWrapper<String>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .phraseSentence(text)
                .schedulersAndHandleResult()
    }

    fun listAllGuideVideos(): Observable<ResponseDataWrapper<List<VideoBean>>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .listAllGuideVideos()
                .schedulersAndHandleResult()
    }

    fun getCreateStsToken(type: Int = 2, fileType: Int = 1): Observable<ResponseDataWrapper<OssStsToken>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .getCreateStsToken(type, fileType)
                .schedulersAndHandleResult()
    }

    /**
     * The hash string is forwarded without normalising its case or format.
     */
    fun getMaterialByContentMd5(contentMd5: String): Observable<ResponseDataWrapper<OssMaterial>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .getMaterialByContentMd5(contentMd5)
                .schedulersAndHandleResult()
    }

    /**
     * Unlike the favorite lists, this one pages by pageNum. orderBy is an Int passed through
     * without interpretation.
     */
    fun listReproduceVideo(projectId: String, pageNum: Int, pageSize: Int, orderBy: Int): Observable<ResponseDataWrapper<List<VideoBean>>> {
        return HttpService.createProduceApi(CreateApi::class.java)
                .listReproduceVideo(projectId, pageNum, pageSize, orderBy)
                .schedulersAndHandleResult()
    }


    /**
     * instance is built on first access under a lock (SYNCHRONIZED lazy), so concurrent first
     * calls still end up sharing one CreateService.
     */
    companion object {
        /**
         * Renames the property getter to getInstanceValue. Otherwise its JVM name, getInstance,
         * would clash with the getInstance function below.
         */
        @get:JvmName("instanceValue")
        val instance: CreateService by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            CreateService()
        }

        @JvmStatic
        fun getInstance() = instance
    }

}
