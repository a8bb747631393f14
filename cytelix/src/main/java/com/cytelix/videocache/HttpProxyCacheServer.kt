package com.cytelix.videocache

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The video cache: keeps the start of each video (and an m3u8 playlist with its first segment) in
 * the app's cache folder so that playback can start from disk.
 */
class HttpProxyCacheServer(context: Context) {
    private val cacheRoot = File(context.cacheDir, "video-cache").apply { mkdirs() }

    internal fun cacheFile(url: String): File = File(cacheRoot, Integer.toHexString(url.hashCode()) + "_" + url.substringAfterLast('/').substringBefore('?'))

    fun getClients(url: String) = HttpProxyCacheServerClients(url, this)

    fun getM3u8Clients(url: String) = HttpProxyCacheServerM3u8Clients(url, this)

    /** Stores up to maxBytes of url in file (kept when already there); returns the bytes read. */
    internal fun download(url: String, file: File, maxBytes: Int): ByteArray {
        if (file.exists() && file.length() > 0) return file.readBytes()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("Range", "bytes=0-${maxBytes - 1}")
            val bytes = connection.inputStream.use { input ->
                val buffer = ByteArray(maxBytes)
                var total = 0
                while (total < maxBytes) {
                    val n = input.read(buffer, total, maxBytes - total)
                    if (n < 0) break
                    total += n
                }
                buffer.copyOf(total)
            }
            file.writeBytes(bytes)
            return bytes
        } finally {
            connection.disconnect()
        }
    }
}

/** The cache of one mp4: preloads its first part. */
class HttpProxyCacheServerClients(private val url: String, private val server: HttpProxyCacheServer) {
    fun startPreDownload() {
        server.download(url, server.cacheFile(url), PRELOAD_BYTES)
    }

    companion object {
        const val PRELOAD_BYTES = 512 * 1024
    }
}

/** The cache of one m3u8 stream: preloads the playlist and its first segment. */
class HttpProxyCacheServerM3u8Clients(private val url: String, private val server: HttpProxyCacheServer) {
    fun processPreDownload() {
        val playlist = String(server.download(url, server.cacheFile(url), 64 * 1024))
        val segment = playlist.lines().firstOrNull { it.isNotBlank() && !it.startsWith("#") } ?: return
        val segmentUrl = URL(URL(url), segment.trim()).toString()
        server.download(segmentUrl, server.cacheFile(segmentUrl), HttpProxyCacheServerClients.PRELOAD_BYTES)
    }
}
