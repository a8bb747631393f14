/*
 * Resolves a draft track material to a local file path: it reuses a path that OssMaterialModel has
 * recorded for the material id, or else downloads the URL with a blocking OkHttp call. The body
 * goes to a ".download"-suffixed file in the OSS download directory and is renamed to its final
 * name when complete. The file is then registered with the LRU tracker and saved to
 * OssMaterialModel; when the tracker evicts a file, the listener set in init removes its record.
 * Every failure reaches the caller as an IllegalStateException.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core.imp

import com.cytelix.piaoquanvideoplus.util.FileUtils
import com.cytelix.piaoquanvideoplus.videocreate.db.OssMaterialModel
import com.cytelix.piaoquanvideoplus.videocreate.draft.AudioTrackMaterial
import com.cytelix.piaoquanvideoplus.videocreate.draft.VisionTrackMaterial
import com.cytelix.piaoquanvideoplus.videocreate.draft.core.IDraftDownloader
import com.cytelix.videocache.file.TotalCountLruDiskUsage
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

/**
 * 草稿资源下载
 */
class DefaultDraftDownloader : IDraftDownloader {

    private val downloadTemp = ".download"

    private val mLruDiskUsage = TotalCountLruDiskUsage(100)
    private val mDownloadOKHttpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    init {
        mLruDiskUsage.setLruDiskUsageListener {
            OssMaterialModel.removeFile(it)
        }
    }

    override fun startDownload(visionTrackMaterial: VisionTrackMaterial): String {
       return download(
            ossMaterialId = visionTrackMaterial.id,
           materialType = visionTrackMaterial.type,
            url = visionTrackMaterial.materialUrl
        )
    }

    /**
     * A null audio type is recorded as "voice".
     */
    override fun startDownload(audioTrackMaterial: AudioTrackMaterial): String {
        return download(
            ossMaterialId = audioTrackMaterial.id,
            url = audioTrackMaterial.materialUrl,
            materialType = audioTrackMaterial.type?:"voice",
        )
    }

    override fun cancel() {}

    /**
     * Runs on the calling thread because execute() blocks, so callers must stay off the Android
     * main thread.
     */
    private fun download(ossMaterialId: Long?,materialType:String?, url: String?): String {
        if(ossMaterialId==null) throw IllegalStateException("empty ossMaterialId ")
        // 查询下载记录
        val localPath = OssMaterialModel.getLocalPath(ossMaterialId)
        if (localPath.isNotBlank()) return localPath
        // check url
        if(url.isNullOrBlank()) throw IllegalStateException("empty url = $url")
        if(url.isBlank() || !(url.startsWith("http") || url.startsWith("https"))) throw IllegalStateException("illegal url = $url")

        val request = Request.Builder().url(url).addHeader("Connection", "close").build()
        // use closes the response. Any status other than 200, including other 2xx codes, throws.
        mDownloadOKHttpClient.newCall(request).execute().apply { use {
            // ensure http code is 200
            if (code() != 200) {
                throw IllegalStateException("resource http code = ${code()}")
            }

            // create file
            val inputStream = body()?.byteStream() ?: throw IllegalStateException("response body is null")
            // The name is the text after the last slash plus the temp suffix: ".../clip.mp4"
            // downloads as "clip.mp4.download" and ends as "clip.mp4". URLs that share a last
            // segment share a file name.
            val downloadName = url.substring(url.lastIndexOf("/") + 1, url.length) + downloadTemp
            val downloadingFile = File(FileUtils.getOssDownloadDir(), downloadName)
            inputStream.let { inputStream ->
                FileOutputStream(downloadingFile).use { outputStream ->
                val readedArray = ByteArray(1024) { 0 }
                // Copies in 1,024-byte chunks until read returns -1.
                var len = inputStream.read(readedArray)
                while (len != -1) {
                    outputStream.apply { write(readedArray, 0, len);len = inputStream.read(readedArray) }
                }
                outputStream.flush()
                inputStream!!.close()
                outputStream.close()
                }
            }
            // rename downloaded file (completed successfully)
            val finishFile = File(FileUtils.getOssDownloadDir(), downloadName.substring(0,downloadName.length - downloadTemp.length))
            downloadingFile.renameTo(finishFile)
            // record to lru
            mLruDiskUsage.touch(finishFile)
            // save to OssMaterial download table
            OssMaterialModel.save(ossMaterialId, materialType, finishFile)
            return finishFile.absolutePath
        } }
    }
}
