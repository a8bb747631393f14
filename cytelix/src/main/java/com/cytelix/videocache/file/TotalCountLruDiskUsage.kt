package com.cytelix.videocache.file

import java.io.File

/**
 * Keeps at most maxCount files in the folder of the files it is told about: a touched file becomes the newest,
 * and the oldest ones beyond the count are deleted and handed to the listener.
 */
class TotalCountLruDiskUsage(private val maxCount: Int) {
    private var listener: ((File) -> Unit)? = null

    fun setLruDiskUsageListener(listener: (evicted: File) -> Unit) {
        this.listener = listener
    }

    @Synchronized
    fun touch(file: File) {
        file.setLastModified(System.currentTimeMillis())
        val files = file.parentFile?.listFiles { f -> f.isFile }?.sortedBy { it.lastModified() } ?: return
        files.take(maxOf(0, files.size - maxCount)).filter { it != file }.forEach {
            if (it.delete()) listener?.invoke(it)
        }
    }
}
