package com.cytelix.piaoquanvideoplus.album.matisse.filter

import android.content.Context
import com.cytelix.piaoquanvideoplus.album.matisse.MimeType
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.IncapableCause
import com.cytelix.piaoquanvideoplus.album.matisse.internal.entity.Item

/** A rule of the album picker: items of constraintTypes() that filter() refuses can't be picked. */
abstract class Filter {
    abstract fun constraintTypes(): MutableSet<MimeType>

    /** Why item can't be picked, or null when it can. */
    abstract fun filter(context: Context, item: Item): IncapableCause?

    fun needFiltering(item: Item): Boolean = constraintTypes().any { it.mimeTypeName == item.mimeType }
}
