package com.cytelix.piaoquanvideoplus.videocreate.draft.core.queue

import android.util.LruCache
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.task.DraftDispatchHandleTask

/** The draft workers by draft id, the most recently used kept. */
class LinkedLruCache(maxSize: Int) : LruCache<String, DraftDispatchHandleTask>(maxSize)

/** Where DraftHandleService parks its workers while it is not running. */
object LinkedLruCacheManager {
    val queue = LinkedLruCache(20)

    fun put(key: String, task: DraftDispatchHandleTask) {
        queue.put(key, task)
    }

    fun get(key: String): DraftDispatchHandleTask = queue.remove(key)
}

/** The last sdata built of each draft (VideoMuxerActivity saves the project with it). */
object LruSDataManager {
    private val cache = LruCache<String, String>(20)

    fun put(key: String, sdata: String) {
        cache.put(key, sdata)
    }

    operator fun get(key: String): String? = cache.get(key)
}
