package com.cytelix.piaoquanvideoplus.videocreate.db

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.File

/**
 * The materials this device knows: a file uploaded (by the md5 of its content) or downloaded (by its material
 * id) is kept with its material id and type and its local path, so it is neither uploaded nor downloaded again.
 */
@DatabaseTable(tableName = "OssMaterialModel")
class OssMaterialModel {
    @DatabaseField(generatedId = true)
    var id: Long = 0

    @DatabaseField(columnName = "material_id")
    var materialId: Long? = null

    @DatabaseField(columnName = "material_type")
    var materialType: String? = null

    @DatabaseField(columnName = "material_md5")
    var materialMd5: String? = null

    @DatabaseField(columnName = "local_path")
    var localPath: String? = null

    companion object {
        private fun dao() = tableDao(OssMaterialModel::class.java)

        @JvmStatic
        fun isLocalFileExists(md5: String): Boolean = getOssMaterialModel("material_md5", md5) != null

        @JvmStatic
        fun getOssMaterialModel(column: String, value: String): OssMaterialModel? =
            runCatching { dao().queryForEq(column, value).firstOrNull { it.materialId != null } }.getOrNull()

        /** Where the material was downloaded or uploaded from, "" when there is no such file here. */
        @JvmStatic
        fun getLocalPath(materialId: Long?): String {
            if (materialId == null) return ""
            return runCatching { dao().queryForEq("material_id", materialId) }.getOrNull()
                ?.mapNotNull { it.localPath }?.firstOrNull { File(it).exists() } ?: ""
        }

        /** Records that material id (of type) is the file. */
        @JvmStatic
        fun save(materialId: Long, type: String?, file: File) {
            runCatching {
                dao().create(OssMaterialModel().apply {
                    this.materialId = materialId
                    this.materialType = type
                    this.materialMd5 = BinaryUtil.calculateBase64Md5(file.absolutePath)
                    this.localPath = file.absolutePath
                })
            }.onFailure { it.printStackTrace() }
        }

        /** Forgets the file (it was deleted). */
        @JvmStatic
        fun removeFile(file: File) {
            runCatching { dao().delete(dao().queryForEq("local_path", file.absolutePath)) }
        }
    }
}
