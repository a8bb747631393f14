package com.cytelix.piaoquanvideoplus.bean

/** A temporary OSS credential with the bucket and object key to upload to. */
data class OssStsToken(
    var accessKeyId: String = "",
    var accessKeySecret: String = "",
    var securityToken: String = "",
    var expiration: String = "",
    var endPoint: String = "",
    var bucket: String = "",
    var fileName: String = ""
)
