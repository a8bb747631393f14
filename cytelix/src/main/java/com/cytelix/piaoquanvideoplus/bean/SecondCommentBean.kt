/*
 * Holds one reply comment that sits under a top-level comment and names the user it replies to.
 * @Parcelize generates the Parcelable code, so instances can be passed between Android components.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SecondCommentBean(
    var avatarUrl: String = "",
    var commentType: Int = 0,
    var content: String = "",
    var id: String = "",
    var nickName: String = "",
    var repliedNickName: String = "",
    var repliedUid: Int = 0,
    var uid: Int = 0,
    var topCommentId: String = "",
    var videoId: Int = 0
) : Parcelable {

    /**
     * Removes only trailing whitespace, so leading spaces stay, and the stored content is not
     * changed.
     */
    fun getTrimContent(): String {
        return content.trimEnd()
    }
}
