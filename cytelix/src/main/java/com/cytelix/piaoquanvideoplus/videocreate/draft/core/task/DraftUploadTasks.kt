package com.cytelix.piaoquanvideoplus.videocreate.draft.core.task

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.cytelix.piaoquanvideoplus.api.CreateApi
import com.cytelix.piaoquanvideoplus.common.upload.UPLOAD_FILE_TYPE_GIF
import com.cytelix.piaoquanvideoplus.common.upload.UPLOAD_FILE_TYPE_PIC
import com.cytelix.piaoquanvideoplus.common.upload.UPLOAD_FILE_TYPE_VIDEO
import com.cytelix.piaoquanvideoplus.common.upload.UPLOAD_FILE_TYPE_VOICE
import com.cytelix.piaoquanvideoplus.common.upload.getStsClient
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.RecordMergedVoice
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.db.OssMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.checkResponseAvailable
import java.io.File
import java.util.concurrent.Callable

/** Uploads one picked medium of a draft as a material (image, gif or video). */
class DraftMaterialUploadTask(private val createApi: CreateApi, private val item: MediaItemEntity) : Callable<OssMaterial> {
    override fun call(): OssMaterial {
        val type = item.getReportDesc()
        val fileType = when (type) {
            "gif" -> UPLOAD_FILE_TYPE_GIF
            "video" -> UPLOAD_FILE_TYPE_VIDEO
            else -> UPLOAD_FILE_TYPE_PIC
        }
        val size = if (item.width > 0 && item.height > 0) intArrayOf(item.width, item.height) else item.getSize()
        return uploadMaterial(createApi, item.path, type, fileType, size[0], size[1], item.duration)
    }
}

/** Uploads a part's merged recording as a voice material. */
class DraftRecordVoiceUploadTask(private val createApi: CreateApi, private val voice: RecordMergedVoice) : Callable<OssMaterial> {
    override fun call(): OssMaterial =
        uploadMaterial(createApi, voice.path, "voice", UPLOAD_FILE_TYPE_VOICE, 0, 0, voice.duration / 1000)
}

/**
 * A file the backend already has (same content md5) is not uploaded again; else it goes to OSS with an STS
 * token and is saved as a material. Either way this device remembers it (OssMaterialModel).
 */
private fun uploadMaterial(api: CreateApi, path: String, type: String, fileType: Int, width: Int, height: Int, duration: Long): OssMaterial {
    val file = File(path)
    val md5 = BinaryUtil.calculateBase64Md5(path)
    val material = api.syncGetMaterialByContentMd5(md5).execute().checkResponseAvailable("getMaterialByContentMd5")
        ?.takeIf { it.materialId != null } ?: run {
        val token = api.syncGetCreateStsToken(2, fileType).execute().checkResponseAvailable("getStsToken")
            ?: throw IllegalStateException("no sts token")
        token.getStsClient().putObject(PutObjectRequest(token.bucket, token.fileName, path))
        api.saveMaterial(type, 1, file.name, file.extension, md5, width, height, duration, token.fileName)
            .execute().checkResponseAvailable("saveMaterial") ?: throw IllegalStateException("material not saved")
    }
    OssMaterialModel.save(material.materialId!!, material.materialType ?: type, file)
    return material
}
