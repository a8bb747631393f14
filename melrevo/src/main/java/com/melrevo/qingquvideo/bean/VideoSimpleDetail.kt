/*
 * Immutable holder for a video's id, title, status, cover image and collection membership.
 */
package com.melrevo.qingquvideo.bean

data class VideoSimpleDetail(
    val coverImg: CoverImageBean,
    val id: Int,
    val status: Int,
    val title: String,
    val uid: Int,
    val videoCollectionId: Int,
    val videoCollectionName: String
) {
}
