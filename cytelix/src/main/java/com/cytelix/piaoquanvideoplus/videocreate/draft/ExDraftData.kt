/*
 * Holds draft-level metadata along with how DraftHandleService should handle the draft. Every
 * field is mutable and has a default, so an instance can start empty and be filled in later.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.service.DraftHandleService

/**
 * Text fields default to empty strings but still accept null. updateTimestamp is a String here.
 */
data class ExDraftData(

    // 操作类型, 默认保存本地缓存
    var type: DraftHandleService.HandleType? = DraftHandleService.HandleType.SAVE_LOCAL_CACHE,

    // 草稿箱音乐信息
    var bgmInfo: BgMusicBean? = null,

    // 数据版本号, 默认为0
    var versionCode: Int = 0,

    // 草稿箱标题
    var title: String? = "",

    // 草稿箱id
    var draftId: String? = "",

    // 封面
    var coverUrl: String? = "",

    // 草稿上次更新时间
    var updateTimestamp: String? = ""
)
