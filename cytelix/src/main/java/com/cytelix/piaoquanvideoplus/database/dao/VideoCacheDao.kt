package com.cytelix.piaoquanvideoplus.database.dao

import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.database.AppDatabaseHelper
import com.cytelix.piaoquanvideoplus.database.model.VideoCacheModel
import com.j256.ormlite.dao.Dao

/**
 * The recommend feed's video cache: the videos a category was given are kept; at the next start
 * those still kept are shown first (by id) before the feed asks for new ones.
 */
object VideoCacheDao {
    @Suppress("UNCHECKED_CAST")
    private fun dao() = AppDatabaseHelper.getHelper().getDao(VideoCacheModel::class.java) as Dao<VideoCacheModel, Int>

    @JvmStatic
    fun insertVideoCache(videos: List<VideoBean>, categoryId: Int) {
        try {
            val dao = dao()
            videos.forEach {
                dao.create(VideoCacheModel().apply {
                    videoId = it.id
                    this.categoryId = categoryId
                    recommendLogVO = it.recommendLogVO
                    recommendId = it.recommendId
                    abInfoData = it.abInfoData
                    cacheTime = System.currentTimeMillis()
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** At a start: drops what was handed over before and hands over the last run's videos. */
    @JvmStatic
    fun resetPreviewAndClear() {
        try {
            val dao = dao()
            dao.deleteBuilder().apply { where().eq("status", VideoCacheModel.STATUS_CACHED) }.delete()
            dao.updateBuilder().apply { updateColumnValue("status", VideoCacheModel.STATUS_CACHED) }.update()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Takes up to count handed-over videos of the category, oldest first; they leave the cache. */
    @JvmStatic
    fun getBatchCachedVideos(categoryId: Int, count: Int): List<VideoCacheModel> {
        return try {
            val dao = dao()
            val list = dao.queryBuilder().orderBy("id", true).limit(count.toLong())
                .where().eq("categoryId", categoryId).and().eq("status", VideoCacheModel.STATUS_CACHED).query()
            if (list.isNotEmpty()) dao.delete(list)
            list
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /** The latest video the category was given, or null. */
    @JvmStatic
    fun getSingleVideoCache(categoryId: Int): VideoCacheModel? {
        return try {
            dao().queryBuilder().orderBy("id", false).where().eq("categoryId", categoryId).queryForFirst()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
