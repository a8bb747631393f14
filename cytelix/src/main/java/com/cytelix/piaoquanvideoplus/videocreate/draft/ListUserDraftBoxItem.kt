/*
 * Represents one draft box record and gives two ways to derive records from it: copying selected
 * fields onto an existing record, or building a new record for a duplicated draft.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import java.io.Serializable

data class ListUserDraftBoxItem(

    var isSelected: Boolean = false,

    var isDownload: Boolean = false,

    var draftFirstVideoThumbnail: String = "",

    var draftCreateTime: String = "",

    var duration: Long? = 0,

    var coverUrl: String? = null,

    var draftboxId: String? = null,

    var projectId: Any? = null,

    var title: String? = null,

    var dataVersionCode: Int = 0,

    // 更新时间戳
    var updateTimestamp: Long = 0
): Serializable {


    /**
     * 用当前数据更新传入的草稿箱记录
     */
    fun updateDraftBoxItem(oldDraftItem: ListUserDraftBoxItem) {
        // Only these four fields are copied. The old record's cover, duration, thumbnail and flags
        // stay as they were.
        oldDraftItem.title = title
        oldDraftItem.updateTimestamp = updateTimestamp
        oldDraftItem.draftboxId = draftboxId
        oldDraftItem.dataVersionCode = dataVersionCode
    }


    /**
     * clone 用于复制草稿记录
     */
    fun clone(dartId: String, title: String): ListUserDraftBoxItem {
        val newObject = ListUserDraftBoxItem()
        newObject.title = title
        newObject.updateTimestamp = this.updateTimestamp
        newObject.draftboxId = dartId
        // The copy's version resets to 0 while its cover and duration carry over. Thumbnail,
        // create time, projectId and flags keep their defaults.
        newObject.dataVersionCode = 0
        newObject.coverUrl = this.coverUrl
        newObject.duration = this.duration
        return newObject
    }
}
