package com.melrevo.qingquvideo.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * The logged-in user (the answer of login/wx/app), kept in one row.
 */
@DatabaseTable
class UserModel {
    @DatabaseField(id = true)
    var uid: Int = 0
    @DatabaseField
    var accessToken: String? = null
    @DatabaseField
    var nickName: String? = null
    @DatabaseField
    var avatarUrl: String? = null
}
