/*
 * Rejects any video whose duration is below 5000 during picking, returning a cause with code 0 and
 * a message asking for a video longer than 5s; null lets the item through.
 */
package com.cytelix.piaoquanvideoplus.album

import android.content.Context

import com.cytelix.piaoquanvideoplus.album.matisse.MimeType
import com.cytelix.piaoquanvideoplus.album.matisse.filter.Filter
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.IncapableCause
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item

class VideoFilter : Filter() {
    override fun constraintTypes(): MutableSet<MimeType> {
         return MimeType.ofVideo()
    }
    override fun filter(context: Context, item: Item): IncapableCause? {
        if(item.duration<5000) {
            return IncapableCause(0, "请选择大于5s的视频")
        }
        return null
    }
}
