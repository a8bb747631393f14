/*
 * The header that getHomepagehead returns: counts, follow and subscribe state, tags and extra
 * info, plus a shortened play-count string.
 */
package com.cytelix.piaoquanvideoplus.bean

/** A user's homepage header. */
data class UserMainHeaderBean(
    var uid: Int = 0,
    var nickName: String? = null,
    var avatarUrl: String? = null,
    var fans: Long = 0,
    var idols: Long = 0,
    var otherSubscribes: Long = 0,
    var videos: Int = 0,
    var playCount: Long = 0,
    var isFollowed: Boolean = false,
    var isBothFollow: Boolean = false,
    var subscribeStatus: Int = 0,
    var vipStatus: Int = 0,
    var tagNames: List<String>? = null,
    var userExtInfoVO: UserExtInfoVO = UserExtInfoVO()
) {
    /** The play count as the header shows it, e.g. 12345 gives "1.2万". */
    val playCountFormatStr: String
        /**
         * Below 10000 the raw count is printed; from 10000 up it is divided by 10000 and shown
         * with one decimal, so 10000 gives "1.0万".
         */
        @JvmName("playCountFormatStrValue") get() = if (playCount >= 10000) String.format("%.1f万", playCount / 10000.0) else playCount.toString()

    /**
     * The property's getter is renamed through JvmName, so this function can hold the
     * getPlayCountFormatStr JVM name without a clash.
     */
    fun getPlayCountFormatStr() = playCountFormatStr
}
