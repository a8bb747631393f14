/*
 * Defines the ORMLite row for a saved draft: the serialized part list, the background-music JSON,
 * version numbers and the creating user's id.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.getCurrentUser

/**
 * draftId carries a unique constraint, so a second row with the same draftId is rejected by the
 * database. The part list JSON lives in the column createlist. createId defaults to the current
 * user's uid, or to null when there is no user.
 */
@DatabaseTable(tableName = "DraftBean")
data class DraftBean(
    @DatabaseField(generatedId = true)
    var id:Long? = 0,
    @DatabaseField(columnName = "createTime")
    var createTime:String? = Utils.getCurDate(),
    @DatabaseField(columnName = "draftId", unique = true)
    var draftId: String? = "",
    @DatabaseField(columnName = "bgmData")
    var bgmData: String? = "",
    @DatabaseField(columnName = "createlist")
    var json: String? = "",
    @DatabaseField(columnName = "versionCode")
    var versionCode: Int? = 0,
    @DatabaseField(columnName = "app_version_name")
    var app_version_name: String? = "",
    @DatabaseField(columnName = "app_version_code")
    var app_version_code: Int? = 0,
    @DatabaseField(columnName = "createId")
    var createId: Long? = getCurrentUser()?.uid?.toLong()
) {

    fun updateAppVersionInfo() {
        app_version_name = "1.8.1"
        app_version_code = 122
    }

    /**
     * The new bean shares only bgmData and json with this one. Its id, createTime, createId and
     * app version fields take their defaults again, so createTime becomes the time of the copy.
     */
    fun copy(draftId: String?, versionCode: Int?): DraftBean {
        return DraftBean(
            draftId = draftId,
            bgmData = this.bgmData,
            json = this.json,
            versionCode = versionCode
        )
    }
}
