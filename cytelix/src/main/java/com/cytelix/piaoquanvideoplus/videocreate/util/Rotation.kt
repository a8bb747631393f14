package com.cytelix.piaoquanvideoplus.videocreate.util

/** Clockwise rotation of a picture or a video frame. */
enum class Rotation(val degrees: Int) {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    companion object {
        /** The rotation of the given degrees; any other value than 90, 180 and 270 is NORMAL. */
        @JvmStatic
        fun fromInt(degrees: Int): Rotation = values().find { it.degrees == (degrees % 360 + 360) % 360 } ?: NORMAL
    }
}
