package com.cytelix.piaoquanvideoplus.videocreate.bean

/** The extra parameters of the report of a failed compose (its error message). */
data class MuxActionParams(val msg: String?)
