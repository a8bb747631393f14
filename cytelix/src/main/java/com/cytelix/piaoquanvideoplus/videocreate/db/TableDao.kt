package com.cytelix.piaoquanvideoplus.videocreate.db

import com.cytelix.piaoquanvideoplus.database.AppDatabaseHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.table.TableUtils

/** The dao of a video-creation table (the table is created when the database has none yet). */
@Suppress("UNCHECKED_CAST")
@Synchronized
fun <T> tableDao(clazz: Class<T>): Dao<T, Long> {
    val helper = AppDatabaseHelper.getHelper()
    TableUtils.createTableIfNotExists(helper.connectionSource, clazz)
    return helper.getDao(clazz) as Dao<T, Long>
}
