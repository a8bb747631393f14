package com.cytelix.piaoquanvideoplus.videocreate.media

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.videocreate.db.MediaMaterialModel
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Downloads online materials (by their key) into the material folder, one file per key, and tells the observers
 * on the main thread: type 1 started (onUpdate), 3 done with the local path, 2 failed with the reason.
 * A finished download is remembered in MediaMaterialModel, so a material is fetched once.
 */
object MediaMaterialDownloader {
    private const val TAG = "MediaMaterialDownloader"
    const val TYPE_START = 1
    const val TYPE_FAIL = 2
    const val TYPE_DONE = 3

    private val observers = CopyOnWriteArrayList<DownloadTaskListener>()
    private val running = ConcurrentHashMap<String, Call>()
    private val downloaded = CopyOnWriteArrayList<String>()
    private val executor = Executors.newFixedThreadPool(3)
    private val client by lazy { OkHttpClient() }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun registerObserver(listener: DownloadTaskListener) {
        if (!observers.contains(listener)) observers.add(listener)
    }

    fun unRegisterObserver(listener: DownloadTaskListener) {
        observers.remove(listener)
    }

    fun isDownloading(key: String): Boolean = running.containsKey(key)

    /** Starts the download of the material's url unless it is already running; a blank url fails at once. */
    fun startDownload(url: String?, key: String) {
        if (url.isNullOrBlank()) {
            notifyDownloadFail(key, "下载地址为空")
            return
        }
        val local = MediaMaterialModel.getLocalPath(key)
        if (local.isNotEmpty()) {
            notify(DownloadPayload(TYPE_DONE, key, local, null))
            return
        }
        if (running.containsKey(key)) return
        val call = client.newCall(Request.Builder().url(url).build())
        running[key] = call
        notify(DownloadPayload(TYPE_START, key, "", null))
        executor.execute { download(call, url, key) }
    }

    private fun download(call: Call, url: String, key: String) {
        val target = File(FileUtils.getMaterialDownloadDir(), fileName(url, key))
        val part = File(target.path + ".part")
        try {
            call.execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) throw IllegalStateException("HTTP " + response.code())
                part.outputStream().use { out -> body.byteStream().copyTo(out) }
            }
            if (running[key] !== call) { part.delete(); return } // cancelled meanwhile
            if (!part.renameTo(target)) throw IllegalStateException("can't write " + target.path)
            MediaMaterialModel.save(key, target.path)
            downloaded.add(target.path)
            running.remove(key)
            notify(DownloadPayload(TYPE_DONE, key, target.path, null))
        } catch (e: Exception) {
            Log.e(TAG, "download $url: $e")
            part.delete()
            if (running[key] === call && !call.isCanceled()) notifyDownloadFail(key, e.message ?: e.toString())
            else running.remove(key, call)
        }
    }

    /** The file name: a hash of the key, with the url's extension. */
    private fun fileName(url: String, key: String): String {
        val name = url.substringBefore('?').substringAfterLast('/')
        val ext = name.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.length <= 5 }?.let { ".$it" } ?: ""
        val md5 = MessageDigest.getInstance("MD5").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return md5 + ext
    }

    /** Stops the material's running download (its partial file is dropped). */
    fun cancelDownload(key: String) {
        running.remove(key)?.cancel()
    }

    fun notifyDownloadFail(key: String, msg: String) {
        running.remove(key)
        notify(DownloadPayload(TYPE_FAIL, key, "", msg))
    }

    private fun notify(payload: DownloadPayload) {
        mainHandler.post {
            observers.forEach { if (payload.type == TYPE_START) it.onUpdate(payload) else it.onDownloadEvent(payload) }
        }
    }

    /** Ends the editor's downloads: running ones stop, files downloaded now that no observer still uses are deleted. */
    fun release() {
        running.values.forEach { it.cancel() }
        running.clear()
        downloaded.forEach { path ->
            if (observers.all { it.isRemove(path) }) {
                File(path).delete()
            }
        }
        downloaded.clear()
        observers.clear()
    }

    interface DownloadTaskListener {
        fun onDownloadEvent(downloadPayload: DownloadPayload)

        fun onUpdate(downloadPayload: DownloadPayload) {
        }

        /** Whether the downloaded file at path may go (nothing of this observer uses it). */
        fun isRemove(path: String): Boolean = true
    }

    /** type: 1 started, 2 failed (errorMsg), 3 done (path). */
    data class DownloadPayload(val type: Int, val downloadKey: String, val path: String, val errorMsg: String?)
}
