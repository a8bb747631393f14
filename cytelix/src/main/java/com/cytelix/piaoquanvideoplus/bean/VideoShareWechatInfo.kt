/*
 * Carries a share's image path, title and raw id, all nullable.
 */
package com.cytelix.piaoquanvideoplus.bean

data class VideoShareWechatInfo(var shareImgPath: String? = null, var shareTitle: String? = null, var shareWeappRawId: String? = null)
