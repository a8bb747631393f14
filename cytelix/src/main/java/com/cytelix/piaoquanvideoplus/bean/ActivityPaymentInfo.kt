/*
 * Holds an order id, empty by default, and optional payInfo, null by default.
 */
package com.cytelix.piaoquanvideoplus.bean

data class ActivityPaymentInfo(var orderId: String = "", var payInfo: String? = null)
