/*
 * Wraps a video id as a serializable key whose equality and hash both depend on videoId alone.
 */
package com.melrevo.qingquvideo.bean

import java.io.Serializable

data class BrowsedVideoId(var videoId: Int) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as BrowsedVideoId
        return videoId == other.videoId
    }

    override fun hashCode(): Int {
        return videoId.hashCode() * 31 + (videoId xor (videoId ushr 32))
    }
}
