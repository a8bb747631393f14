package com.cytelix.piaoquanvideoplus.common

/**
 * The JVM getter is renamed to targetUidValue, so the explicit getTargetUid doesn't clash with it.
 */
data class FollowedEvent(@get:JvmName("targetUidValue") var targetUid: Int, val followed: Boolean) {
    fun getTargetUid() = targetUid
}
