/*
 * Wraps a single debug flag; two instances are equal exactly when their flags match.
 */
package com.cytelix.piaoquanvideoplus.common

data class RecommendDebugModeEvent(val debug: Boolean)
