/*
 * Pairs an integer item id with a name string.
 */
package com.cytelix.piaoquanvideoplus.bean

data class CommonDataConfig(var itemId: Int = 0, var nameZhCn: String = "")
