/*
 * Same seven string fields as OssStsToken, each defaulting to an empty string.
 */
package com.cytelix.piaoquanvideoplus.bean

data class OssToken(
    var accessKeyId: String = "",
    var accessKeySecret: String = "",
    var securityToken: String = "",
    var expiration: String = "",
    var endPoint: String = "",
    var bucket: String = "",
    var fileName: String = ""
)
