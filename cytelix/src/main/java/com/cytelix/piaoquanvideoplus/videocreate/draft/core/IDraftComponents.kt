/*
 * Declares the parts the draft machinery is built from. These cover uploading media and recorded
 * voice, downloading track materials to local paths, the local draft cache, and turning creation
 * parts into the server's sdata. A small observer pattern keeps its observers in a vector supplied
 * by the implementer.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft.core

import com.cytelix.piaoquanvideoplus.videocreate.CreatePart
import com.cytelix.piaoquanvideoplus.videocreate.OssMaterial
import com.cytelix.piaoquanvideoplus.videocreate.RecordMergedVoice
import com.cytelix.piaoquanvideoplus.videocreate.bean.MediaItemEntity
import com.cytelix.piaoquanvideoplus.videocreate.draft.AudioTrackMaterial
import com.cytelix.piaoquanvideoplus.videocreate.draft.DraftBean
import com.cytelix.piaoquanvideoplus.videocreate.draft.Section
import com.cytelix.piaoquanvideoplus.videocreate.draft.SystemParam
import com.cytelix.piaoquanvideoplus.videocreate.draft.VideoMetaData
import com.cytelix.piaoquanvideoplus.videocreate.draft.VisionTrackMaterial
import com.cytelix.piaoquanvideoplus.videocreate.service.DispatchDraftHandleMessage
import java.util.Vector
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future

/** The parts DraftIOComponentManager is built from (see its Builder). */
interface IDraftUploader {
    /**
     * Returns a Future, so the caller decides when to wait for the uploaded material.
     */
    fun uploader(mediaItemEntity: MediaItemEntity): Future<OssMaterial>
    fun uploaderRecordVoice(recordVoice: RecordMergedVoice): Future<OssMaterial>
}

interface IDraftDownloader {
    /** The local path of the material (downloaded when not there yet). */
    fun startDownload(visionTrackMaterial: VisionTrackMaterial): String
    /**
     * Like the vision overload, this gives the material's local path.
     */
    fun startDownload(audioTrackMaterial: AudioTrackMaterial): String
    fun cancel()
}

interface IDraftLocalCache {
    fun queryDraftByMessageId(draftId: String?): DraftBean?
    fun updateDraft(draftBean: DraftBean): Int
    fun insertDraftData(draftBean: DraftBean): Int
}

interface ICreateParts2SData {
    fun getSystemParam(versionCode: Int?): SystemParam
    fun getVideoMetaData(coverUrl: String, duration: Long, title: String, videoHeight: Int, videoWith: Int): VideoMetaData
    /**
     * Takes the live, thread-safe list of creation parts.
     */
    fun getSections(createParts: CopyOnWriteArrayList<CreatePart>): List<Section>
    /** The draft's sdata JSON as the server keeps it. */
    fun build(draftProject: DispatchDraftHandleMessage): String
}

interface IObserver<in T> {
    fun update(t: T)
}

/** An observable whose observers live in the implementer's vector. */
interface IObservable<T> {
    fun getObserverVector(): Vector<IObserver<T>>

    fun addObserver(observer: IObserver<T>) {
        // An observer already in the vector is not added a second time.
        if (!getObserverVector().contains(observer)) getObserverVector().add(observer)
    }

    fun notifyObservers(t: T) {
        // Iterating over a copy lets an observer add or remove observers during update without a
        // ConcurrentModificationException.
        getObserverVector().toTypedArray().forEach { it.update(t) }
    }

    fun deleteObservers() {
        getObserverVector().clear()
    }
}
