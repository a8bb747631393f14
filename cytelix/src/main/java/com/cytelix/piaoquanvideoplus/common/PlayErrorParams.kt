/*
 * Holds two integer codes, what and extra, with the url, the video id and a retry flag in one
 * immutable value.
 */
package com.cytelix.piaoquanvideoplus.common

data class PlayErrorParams(
    val what: Int,
    val extra: Int,
    val url: String,
    val videoId: Int,
    val hasRetry: Boolean
)
