package com.cytelix.piaoquanvideoplus.activity.search

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.piaoquanvideoplus.bean.FansOrFollowUser
import com.cytelix.piaoquanvideoplus.bean.VideoBean

/** The search answers of RequestService. */
data class HotSearchWord(var keyword: String = "")

data class SearchVideoResultBean(var count: Int = 0, var videos: MutableList<VideoBean> = arrayListOf())

data class SearchUserResultBean(var count: Int = 0, var users: List<FansOrFollowUser> = arrayListOf())

data class SearchAllResultBean(var videoResult: SearchVideoResultBean? = null, var userResult: SearchUserResultBean? = null)

/** A hot video under the search box (item type 7 of the result list). */
data class SearchHotVideo(var videoEntity: VideoBean = VideoBean()) : MultiItemEntity {
    override val itemType: Int
        get() = 7
}
