package com.cytelix.piaoquanvideoplus.videocreate.util

object DrawUtils {
    /** How a material fills the video frame. */
    enum class ScaleType { CENTER_CROP, CENTER_INSIDE }
}
