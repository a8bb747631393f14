package com.cytelix.piaoquanvideoplus.videocreate.util

import com.cytelix.piaoquanvideoplus.videocreate.opengl.OpenGLTools

object DrawUtils {
    /** How a material fills the video frame. */
    enum class ScaleType { CENTER_CROP, CENTER_INSIDE }

    /** Where a subtitle stands: alone in the middle of the frame, or under a picture. */
    enum class TextGravity { CENTER, BOTTOM }

    /** A new texture name. */
    @JvmStatic
    fun createTextureId(): Int = OpenGLTools.createTextureIds(1)[0]
}
