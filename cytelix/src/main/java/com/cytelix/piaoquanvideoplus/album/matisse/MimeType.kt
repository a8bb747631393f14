/*
 * Names the image and video types the picker offers and tests raw MIME strings. ofImage and
 * ofVideo build a new mutable EnumSet on each call. isImage and isVideo check only the prefix, so
 * "image/heic" counts as an image with no constant here. isGif needs an exact match, and null
 * gives false in all three tests.
 */
package com.cytelix.piaoquanvideoplus.album.matisse

/** The media types the album picker knows, by MIME type. */
enum class MimeType(val mimeTypeName: String) {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), BMP("image/x-ms-bmp"), WEBP("image/webp"),
    MPEG("video/mpeg"), MP4("video/mp4"), QUICKTIME("video/quicktime"), THREEGPP("video/3gpp"), MKV("video/x-matroska"),
    WEBM("video/webm"), TS("video/mp2ts"), AVI("video/avi");

    companion object {
        @JvmStatic
        fun ofImage(): MutableSet<MimeType> = java.util.EnumSet.of(JPEG, PNG, GIF, BMP, WEBP)

        @JvmStatic
        fun ofVideo(): MutableSet<MimeType> = java.util.EnumSet.of(MPEG, MP4, QUICKTIME, THREEGPP, MKV, WEBM, TS, AVI)

        @JvmStatic
        fun isImage(mimeType: String?) = mimeType?.startsWith("image") ?: false

        @JvmStatic
        fun isVideo(mimeType: String?) = mimeType?.startsWith("video") ?: false

        @JvmStatic
        fun isGif(mimeType: String?) = mimeType == GIF.mimeTypeName
    }
}
