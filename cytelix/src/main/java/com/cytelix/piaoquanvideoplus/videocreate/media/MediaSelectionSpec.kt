/*
 * Keeps one shared, ordered list of selected media and keeps registered list adapters and one
 * change listener in step with it. selectMedia fills in missing dimensions, rejects album items
 * whose file is gone, stores a copy by default, reuses a downloaded local path or starts a
 * download, then refreshes adapters and calls the listener. unSelectMedia and setSelectedMedias
 * refresh both the items that left the list and the ones that stay, so each item's shown number
 * stays correct. Set the listener before selecting, because a null listener only gets a toast, and
 * release clears the list, the adapters and the listener together.
 */
package com.cytelix.piaoquanvideoplus.videocreate.media

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.cytelix.piaoquanvideoplus.videocreate.adapter.VideoCreateMediaAdapter
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MaterialMediaItem
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.db.MediaMaterialModel
import java.io.File

object MediaSelectionSpec {

    const val TAG = "MediaSelectionSpec"

    /**
     * The order of this list is the selection order that checkedNumOf reports, and items are found
     * in it with indexOf and remove, which use equals.
     */
    private val selectedMedias = mutableListOf<MediaItemEntity>()
    /**
     * Adapters stay registered until release; nothing else removes them.
     */
    private val observerAdapters = mutableListOf<VideoCreateMediaAdapter>()
    private var mediaSelectChangeListener: MediaSelectChangeListener? = null

    fun setMediaSelectChangeListener(m: MediaSelectChangeListener) {
        mediaSelectChangeListener = m
    }

    fun registerObserver(adapter: VideoCreateMediaAdapter) {
        Log.e("selectMedia", "registerObserver")
        observerAdapters.add(adapter)
    }

    /**
     * Only items still in the list are refreshed, using payload 1 at their position in each
     * adapter that contains them; an item that was just removed needs notifyItemChanged
     * separately.
     */
    internal fun notifyObserverUpdate() {
        try {
            selectedMedias.forEach { mediaItemEntity ->
                observerAdapters.forEach {
                    val position = it.data.indexOf(mediaItemEntity)
                    if (position != -1) {
                        it.notifyItemChanged(position, 1)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun notifyItemChanged(mediaItemEntity: MediaItemEntity) {
        observerAdapters.forEach {
            val position = it.data.indexOf(mediaItemEntity)
            if (position != -1) {
                it.notifyItemChanged(position, 1)
            }
        }
    }

    fun selectMedia(mediaItemEntity: MediaItemEntity, needCopy: Boolean = true) {
        Log.e("MediaSelectionSpec", "selectMedia  observers.size = ${observerAdapters.size}")
        // A zero width or height triggers getSize, whose index 0 becomes the width and index 1 the
        // height.
        if (mediaItemEntity.width == 0 || mediaItemEntity.height == 0) {
            mediaItemEntity.getSize().let { size ->
                mediaItemEntity.width = size[0]
                mediaItemEntity.height = size[1]
            }
        }

        // 判断素材文件是否存在
        if (mediaItemEntity is AlbumMediaItem && !File(mediaItemEntity.path).exists()) {
            Handler(Looper.getMainLooper()).post(MissingFileRunnable)
            return
        }

        // With needCopy the list stores the copy, and onChanged receives the copy, not the
        // argument.
        val target: MediaItemEntity =
            if (needCopy) mediaItemEntity.copy()
            else mediaItemEntity  // 拷贝其属性

        if (target is MaterialMediaItem) {
            // 下载过的，不再重复下载
            val localPath = MediaMaterialModel.getLocalPath(target.materialKey)
            // A non-empty local path is written to both the copy and the caller's item, so both
            // skip a new download.
            if (localPath.isNotEmpty()) {
                target.downloadPath = localPath
                (mediaItemEntity as MaterialMediaItem).downloadPath = localPath // 原始值也修改
            }
        }

        selectedMedias.add(target)

        notifyObserverUpdate()

        if (target is MaterialMediaItem) {
            // A blank path registers a new download observer for this selection, which posts an
            // adapter refresh and onUpdate to the main thread, then asks for the download URL.
            if (target.downloadPath.isBlank()) {
                MediaMaterialDownloader.registerObserver(object : MediaMaterialDownloader.DownloadTaskListener {
                    override fun onDownloadEvent(downloadPayload: MediaMaterialDownloader.DownloadPayload) {
                        Handler(Looper.getMainLooper()).post {
                            notifyObserverUpdate()
                            mediaSelectChangeListener?.onUpdate(downloadPayload)
                        }
                    }
                })
                MaterialMediaItem.getMaterialMediaDownloadUrl(
                    target,
                    SelectMediaDownloadCallback(target)
                )
            }
        }

        mediaSelectChangeListener?.onChanged(target, true)

        // The item has already been stored and refreshed at this point; the toast is the only sign
        // that nobody was told.
        if (mediaSelectChangeListener == null) {
            Handler(Looper.getMainLooper()).post {
                ToastUtil.showToast("无法添加显示！～～～")
            }
        }
    }

    fun unSelectMedia(mediaItemEntity: MediaItemEntity) {
        Log.e("MediaSelectionSpec", "unSelectMedia --- observers.size = ${observerAdapters.size}")
        selectedMedias.remove(mediaItemEntity)

        // The removed item is no longer in the list, so it is refreshed here; the next call
        // renumbers the items that remain.
        notifyItemChanged(mediaItemEntity)

        notifyObserverUpdate()

        if (mediaItemEntity is MaterialMediaItem) {
            MediaMaterialDownloader.cancelDownload(mediaItemEntity.materialKey)
        }

        mediaSelectChangeListener?.onChanged(mediaItemEntity, false)
    }

    fun setSelectedMedias(medias: List<MediaItemEntity>) {
        // 旧列表数据刷新列表通知观察者
        selectedMedias.forEach {
            notifyItemChanged(it)
        }
        this.selectedMedias.clear()
        this.selectedMedias.addAll(medias)
        // 新列表数据刷新列表通知观察者
        notifyObserverUpdate()
    }

    fun checkedNumOf(item: MediaItemEntity): Int {
        // The result is the 1-based position, or 0 when the item is absent: the third item gives
        // 2+1=3, and a missing one gives -1+1=0.
        return selectedMedias.indexOf(item) + 1
    }

    fun isSelected(item: MediaItemEntity): Boolean {
        return checkedNumOf(item) > 0
    }

    fun getSelectedMedias(): List<MediaItemEntity> {
        // This returns the live list, so later selections show through it.
        return selectedMedias
    }

    fun getSelectedMediasCopy(): MutableList<MediaItemEntity> {
        // The result is a separate list, so later selections or a release do not change it.
        val selectedMedias = mutableListOf<MediaItemEntity>()
        getSelectedMedias().let {
            selectedMedias.addAll(it)
        }
        return selectedMedias
    }

    fun release() {
        Log.e("selectMedia", "release")
        selectedMedias.clear()
        observerAdapters.clear()
        mediaSelectChangeListener = null
    }

    /**
     * onUpdate has an empty default body, so an implementer only has to provide onChanged.
     */
    interface MediaSelectChangeListener {
        fun onChanged(item: MediaItemEntity, selected: Boolean)

        // 下载进度等
        fun onUpdate(downloadPayload: MediaMaterialDownloader.DownloadPayload) {

        }
    }
}
