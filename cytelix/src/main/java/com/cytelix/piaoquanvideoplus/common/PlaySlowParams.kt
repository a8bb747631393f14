/*
 * Holds page and playback details in one immutable value; videoId defaults to 0, but it comes
 * before required parameters, so callers who omit it must pass position onward by name.
 */
package com.cytelix.piaoquanvideoplus.common

data class PlaySlowParams(
    val pageSource: String,
    val url: String,
    val videoId: Int = 0,
    val position: Int,
    val networkType: String,
    val duration: Int
)
