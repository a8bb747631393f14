package com.cytelix.piaoquanvideoplus.http

import com.cytelix.piaoquanvideoplus.App

/**
 * Requests that need the device id wait while the start asks for permissions
 * (App.isRequestingPermissions); the splash runs or drops them afterwards.
 */
private val waitMidRequests = mutableListOf<() -> Unit>()

fun addWaitMidRequest(request: () -> Unit) {
    synchronized(waitMidRequests) {
        if (App.get().isRequestingPermissions) {
            waitMidRequests.add(request)
            return
        }
    }
    request()
}

fun executeWaitMidRequests() {
    val requests = synchronized(waitMidRequests) { waitMidRequests.toList().also { waitMidRequests.clear() } }
    requests.forEach { it() }
}

fun clearWaitMidRequest() {
    synchronized(waitMidRequests) { waitMidRequests.clear() }
}
