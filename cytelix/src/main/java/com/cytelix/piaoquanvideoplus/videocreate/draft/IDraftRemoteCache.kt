/*
 * Declares the remote calls for drafts: saving a draft's serialized data with its title and cover,
 * reading that data back by draft id, and fetching linked music, speaker and material-owner
 * details. Results come back as raw Retrofit Responses that wrap CoreResponse.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import com.cytelix.piaoquanvideoplus.bean.User
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import com.cytelix.piaoquanvideoplus.videocreate.VoiceData
import retrofit2.Response
import java.io.IOException

interface IDraftRemoteCache {

    /**
     * Declared to throw IOException, so callers must handle network failures.
     */
    @Throws(IOException::class)
    fun remoteSave(draftboxId: String,
                   title: String,
                   coverUrl: String,
                   sdata: String): Response<CoreResponse<String>>


    /**
     * Unlike remoteSave, the result is nullable and wraps a full ListUserDraftBoxItem instead of a
     * string.
     */
    @Throws(IOException::class)
    fun remoteSaveV2(draftboxId: String, title: String, coverUrl: String, sdata: String):
            Response<CoreResponse<ListUserDraftBoxItem>>?


    @Throws(IOException::class)
    fun getSDataByDraftId(draftboxId: String): Response<CoreResponse<String>>


    /**
     * This is the only call here that declares no IOException, and both of its parameters accept
     * null.
     */
    fun getBgmInfo(musicId: String?, originType: Int?): Response<CoreResponse<VideoChooseMusicBean>>


    @Throws(IOException::class)
    fun getSpeakerInfo(voice: String): Response<CoreResponse<VoiceData>>


    /**
     * The response may be null, so check it before reading.
     */
    @Throws(IOException::class)
    fun getMaterialOwnerUserInfo(materialId: String): Response<CoreResponse<User>>?
}
