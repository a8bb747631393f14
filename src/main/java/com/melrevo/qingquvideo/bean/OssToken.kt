package com.melrevo.qingquvideo.bean

/**
 * An STS token for one upload to [bucketName]/[objectKey]; the file is then served at [uploadDomain] + [objectKey].
 */
data class OssToken(
    val accessKeyId: String = "",
    val accessKeySecret: String = "",
    val securityToken: String = "",
    val expiration: String = "",
    val endPoint: String = "",
    val bucketName: String = "",
    val objectKey: String = "",
    val uploadDomain: String = ""
)
