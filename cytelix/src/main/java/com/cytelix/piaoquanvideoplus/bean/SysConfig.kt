/*
 * Holds system config switches; appPlayerProxyEnable is an Int flag that defaults to 0.
 */
package com.cytelix.piaoquanvideoplus.bean

data class SysConfig(
        val appPlayerProxyEnable: Int = 0
)
