/*
 * Event pairing a target uid with a subscribe status; the property's JVM getter is renamed so
 * `getTargetUid` can exist.
 */
package com.cytelix.piaoquanvideoplus.common

data class UserSubscribeEvent(@get:JvmName("targetUidValue") var targetUid: Int, val subscribeStatus: Int) {
    fun getTargetUid() = targetUid
}
