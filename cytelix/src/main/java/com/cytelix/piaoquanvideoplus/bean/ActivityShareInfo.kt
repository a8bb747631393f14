/*
 * Four nullable share fields: image path, H5 URL, title and description.
 */
package com.cytelix.piaoquanvideoplus.bean

data class ActivityShareInfo(var shareImagePath: String? = null, var h5ShareUrl: String? = null, var shareTitle: String? = null, var shareDesc: String? = null)
