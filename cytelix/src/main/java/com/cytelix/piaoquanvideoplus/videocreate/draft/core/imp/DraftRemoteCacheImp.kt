/*
 * Makes blocking network calls for the remote draft cache. Each method builds the matching call on
 * the shared DraftService instance and runs it with Retrofit's execute(), which does the request
 * on the calling thread. So callers must stay off the main thread. The raw Response goes back so
 * callers can inspect both the HTTP status and the CoreResponse body.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.cytelix.piaoquanvideoplus.api.DraftService
import com.cytelix.piaoquanvideoplus.bean.User
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.http.CoreResponse
import com.cytelix.piaoquanvideoplus.videocreate.VoiceData
import com.cytelix.piaoquanvideoplus.videocreate.draft.IDraftRemoteCache
import com.cytelix.piaoquanvideoplus.videocreate.draft.ListUserDraftBoxItem
import retrofit2.Response

class DraftRemoteCacheImp : IDraftRemoteCache  {
    /**
     * Non-2xx HTTP replies still come back as a Response with an error body, while network
     * failures throw IOException out of execute().
     */
    override fun remoteSave(
        draftboxId: String,
        title: String,
        coverUrl: String,
        sdata: String
    ): Response<CoreResponse<String>> {
        return DraftService.instance.syncSave(draftboxId, title, coverUrl, sdata).execute()
    }

    override fun remoteSaveV2(
        draftboxId: String,
        title: String,
        coverUrl: String,
        sdata: String
    ): Response<CoreResponse<ListUserDraftBoxItem>> {
        return DraftService.instance.syncSaveV2(draftboxId, title, coverUrl, sdata).execute()
    }

    override fun getSDataByDraftId(draftboxId: String): Response<CoreResponse<String>> {
        return DraftService.instance.syncGetSData(draftboxId).execute()
    }

    override fun getSpeakerInfo(voice: String): Response<CoreResponse<VoiceData>> {
        return DraftService.instance.getSpeakerInfo(voice).execute()
    }

    override fun getMaterialOwnerUserInfo(materialId: String): Response<CoreResponse<User>> {
        return DraftService.instance.getMaterialOwnerUserInfo(materialId).execute()
    }

    /**
     * Both nullable arguments are passed on to DraftService unchanged, so null handling is left to
     * that call.
     */
    override fun getBgmInfo(musicId: String?, originType: Int?): Response<CoreResponse<VideoChooseMusicBean>> {
        return DraftService.instance.getBgmInfo(musicId, originType).execute()
    }

}
