package com.cytelix.piaoquanvideoplus.videocreate.util

import com.cytelix.piaoquanvideoplus.videocreate.CreatePart

object CreateUtil {
    /** A part's translated sentences as one plain text. */
    @JvmStatic
    fun translateText2PlainText(part: CreatePart): String = part.sentenceTexts.joinToString("") { it.text }
}
