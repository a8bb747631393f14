/*
 * Wraps one immutable mid string; with no default, callers must supply it.
 */
package com.cytelix.piaoquanvideoplus.bean

data class Mid(val mid: String)
