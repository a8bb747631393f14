/*
 * Holds an optional background-music selection: a music id and two integer type codes.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

data class BgmInfo(
    val musicId: String? = null,
    val originType: Int? = null,
    val selectVoiceType: Int? = null
)
