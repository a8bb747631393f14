/*
 * Defines integer codes for upload file types and upload scenes, and builds an OSS client from an
 * OssToken holding temporary STS credentials. The client's credential provider reads the key id,
 * secret, security token and expiration from the token captured when the client is built. The
 * token also supplies the endpoint. Timeouts, concurrency and retry limits are fixed in a
 * ClientConfiguration.
 */
package com.melrevo.qingquvideo.util.upload

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.melrevo.qingquvideo.bean.OssToken

/**
 * The values 1 to 5 are the set accepted by the UploadFileType IntDef annotation.
 */
const val UPLOAD_FILE_TYPE_PIC = 1
const val UPLOAD_FILE_TYPE_VIDEO = 2
const val UPLOAD_FILE_TYPE_VOICE = 3
const val UPLOAD_FILE_TYPE_FILE = 4
const val UPLOAD_FILE_TYPE_GIF = 5


/**
 * The values 1 and 2 are the set accepted by the UploadSceneType IntDef annotation.
 */
const val UPLOAD_SCENE_VIDEO = 1
const val UPLOAD_SCENE_USER = 2


fun getOssClient(context: Context, ossToken : OssToken): OSSClient {
    val credentialProvider = object : OSSFederationCredentialProvider() {
        // Builds the federation token from the captured ossToken; any exception is printed and
        // null is returned instead.
        override fun getFederationToken(): OSSFederationToken? {
            try {
                // 阿里云AccessKeyId
                val accessKeyId = ossToken.accessKeyId
                // 阿里云AccessKeySecret
                val accessKeySecret = ossToken.accessKeySecret
                // SecurityToken
                val securityToken = ossToken.securityToken
                //token过期时间
                val expiration = ossToken.expiration
                //返回sts token
                return OSSFederationToken(accessKeyId, accessKeySecret, securityToken, expiration)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
    val conf = ClientConfiguration()
    // 30 * 1000 = 30000 ms, so connecting and socket reads each time out after 30 seconds.
    conf.connectionTimeout = 30 * 1000
    conf.socketTimeout = 30 * 1000
    // At most 5 requests run at once, and a failed request is retried up to 2 times.
    conf.maxConcurrentRequest = 5
    conf.maxErrorRetry = 2
    return OSSClient(context, ossToken.endPoint, credentialProvider, conf)
}
