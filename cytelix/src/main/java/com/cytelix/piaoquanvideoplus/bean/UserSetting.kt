/*
 * Carries a user's follow and share-list settings together with their id.
 */
package com.cytelix.piaoquanvideoplus.bean

data class UserSetting(val isOpenFollow: Int, val isOpenShareList: String, val uid: Int)
