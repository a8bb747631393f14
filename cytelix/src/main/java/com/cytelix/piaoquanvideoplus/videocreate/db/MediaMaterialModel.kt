/*
 * Stores, for each material key, the local file an online material was downloaded to, in an
 * OrmLite table created on first use. getLocalPath, save and remove all go through dao() and catch
 * database errors. A failed read therefore comes back as "not downloaded", and a failed write is
 * only logged.
 */
package com.cytelix.piaoquanvideoplus.videocreate.db

import com.cytelix.piaoquanvideoplus.database.AppDatabaseHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.j256.ormlite.table.TableUtils
import java.io.File

/** A downloaded online material: its key (outside id or url) and the local file it was saved to. */
@DatabaseTable(tableName = "media_material")
class MediaMaterialModel {
    @DatabaseField(id = true)
    var materialKey: String = ""
    @DatabaseField
    var localPath: String = ""

    companion object {
        @Volatile
        private var tableReady = false

        @Suppress("UNCHECKED_CAST")
        private fun dao(): Dao<MediaMaterialModel, String> {
            val helper = AppDatabaseHelper.getHelper()
            // After the first successful call in this process, the flag skips the create check.
            if (!tableReady) {
                TableUtils.createTableIfNotExists(helper.connectionSource, MediaMaterialModel::class.java)
                tableReady = true
            }
            return helper.getDao(MediaMaterialModel::class.java) as Dao<MediaMaterialModel, String>
        }

        /** The local file of the material, "" when it was never downloaded or the file is gone. */
        @JvmStatic
        fun getLocalPath(materialKey: String): String {
            return try {
                val path = dao().queryForId(materialKey)?.localPath ?: ""
                // A row whose file has been deleted counts as not downloaded, but the row itself
                // stays.
                if (path.isNotEmpty() && File(path).exists()) path else ""
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

        @JvmStatic
        fun save(materialKey: String, localPath: String) {
            try {
                // materialKey is the id column, so saving the same key again replaces the old
                // path.
                dao().createOrUpdate(MediaMaterialModel().also { it.materialKey = materialKey; it.localPath = localPath })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun remove(materialKey: String) {
            try {
                dao().deleteById(materialKey)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
