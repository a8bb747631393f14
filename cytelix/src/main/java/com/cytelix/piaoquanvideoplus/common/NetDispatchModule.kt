package com.cytelix.piaoquanvideoplus.common

/** The kinds of network a listener is told about when the connection changes. */
object NetDispatchModule {
    enum class NetStatus { NETWORK_NONE, NETWORK_2G, NETWORK_3G, NETWORK_4G, NETWORK_WIFI, NETWORK_UNKNOWN }

    interface OnNetListener {
        fun onChange(isNet: NetStatus)
    }
}
