/*
 * Holds a Long duration and a url; proxyEnable and videoId default to 0, so two arguments are
 * enough to build one.
 */
package com.cytelix.piaoquanvideoplus.common

data class PlayStartCostTime(

    val duration: Long,

    val url: String,

    val proxyEnable: Int = 0,

    val videoId: Int = 0)
