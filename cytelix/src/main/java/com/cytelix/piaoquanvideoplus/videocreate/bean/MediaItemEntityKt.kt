package com.cytelix.piaoquanvideoplus.videocreate.bean

/** The function form of the media type checks that some callers use. */
fun MediaItemEntity.isImage() = isImage

fun MediaItemEntity.isGif() = isGif

fun MediaItemEntity.isVideo() = isVideo
