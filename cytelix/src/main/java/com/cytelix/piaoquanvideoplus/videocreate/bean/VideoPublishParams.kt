/*
 * Holds what is recorded while a video is created and published: the entry point, the draft and
 * project ids, start and cost times for the edit, compose and upload stages, and per-section
 * counts of text, media and voice-over. It also holds the music choice, and it is carried between
 * Android components as a Parcelable. buildCreatePartsInfo rebuilds every per-section list from a
 * list of CreatePart, sizing each list to the part count before counting into it. writeToParcel
 * and the Parcel constructor must handle the fields in exactly the same order, with each Int list
 * sent as its size followed by its items.
 */
package com.cytelix.piaoquanvideoplus.videocreate.bean

import android.os.Parcel
import android.os.Parcelable

import com.cytelix.piaoquanvideoplus.videocreate.CreatePart

/**
 * Every timing field defaults to zero except editStartTime, which takes the clock when the object
 * is built, so the edit stage is timed from construction unless a value is passed in or read from
 * a parcel. Being a data class, copy() hands the same list objects to the new instance.
 */
data class VideoPublishParams(
    // 进入入口
    var entrance: Entrance = Entrance.ComposeVideo,
    // 草稿箱id
    var draftId: String = "",
    // 生成的工程草稿id
    var projectId: String = "",
    // 编辑视频开始时间
    var editStartTime: Long = System.currentTimeMillis(),
    // 编辑视频耗时
    var editCostTime: Long = 0,
    // 合成音视频开始时间
    var composeStartTime: Long = 0,
    // 合成音视频耗时
    var composeCostTime: Long = 0,
    // 视频上传/发布开始时间
    var uploadStartTime: Long = 0,
    // 视频上传/发布耗时
    var uploadCostTime: Long = 0,
    // 是否是只上传视频
    var isPureUploadVideo: Boolean = false,
    // 段落数量
    var sectionNum: Int = 0,
    // 每个段落的字符长度
    var secTextLength: MutableList<Int> = mutableListOf(),
    // 每个段落的选择的多图数量（相册）
    var secLocalImageNum: MutableList<Int> = mutableListOf(),
    // 每个段落的选择的动图数量（相册）
    var secLocalGifNum: MutableList<Int> = mutableListOf(),
    // 每个段落的选择的视频数量（相册）
    var secLocalVideoNum: MutableList<Int> = mutableListOf(),
    // 每个段落的选择的多图数量（网络图）
    var secCloudImageNum: MutableList<Int> = mutableListOf(),
    // 每个段落的选择的动图数量（网络图）
    var secCloudGifNum: MutableList<Int> = mutableListOf(),
    // 每个段落的选择的视频数量（网络视频）
    var secCloudVideoNum: MutableList<Int> = mutableListOf(),
    // 每个段落的配音素材名称
    var secTextToSpeechMaterial: MutableList<String> = mutableListOf(),
    // 每个段落的 TTS 配音时长
    var secTextToSpeechTime: MutableList<Int> = mutableListOf(),
    // 每个段落的 ASR 配音时长
    var secSpeechToTextTime: MutableList<Int> = mutableListOf(),
    // 音乐名称
    var musicName: String = "",
    // 音乐url
    var musicUrl: String = "",
    // 音乐作用范围
    var musicType: String = "",
    // 音乐是否剪切
    var isMusicClip: String = ""
) : Parcelable {

    /**
     * Only type is kept as a property. Parcelling stores the constant's name, not type, so reading
     * depends on valueOf finding that name.
     */
    enum class Entrance(val type: String, desc: String) {
        DraftMineTab("draft_metab", "草稿箱 - “我的”"),
        DraftUploadPopup("draft_uploadpopup", "草稿箱 - “上传tab”"),
        ComposeVideo("composeVideo", "合成视频"),
        ImageTextGenerate("imageTextGenerate", "图文生成视频"),
        ElectronicAlbum("electronicAlbum", "电子相册"),
        Reproduction("reproduction", "再创作（做同款）视频"),
        Upload("upload", "上传视频");
    }

    /**
     * Replaces all per-section lists rather than appending, so a second call starts from zero. For
     * example, two parts where part 0 has two AlbumMediaItem images, one other video and
     * voiceSource 1 give sectionNum 2, secLocalImageNum [2, 0], secCloudVideoNum [1, 0] and
     * secTextToSpeechMaterial [voiceName, ""].
     */
    fun buildCreatePartsInfo(createParts: List<CreatePart>) {
        this.sectionNum = createParts.size

        // Lists are pre-filled with zeros and empty strings so that indexed writes and addAndSet
        // below stay in bounds, and a section with no media or no voice-over still has an entry.
        this.secTextLength = MutableList(sectionNum) { 0 }
        this.secLocalImageNum = MutableList(sectionNum) { 0 }
        this.secLocalGifNum = MutableList(sectionNum) { 0 }
        this.secLocalVideoNum = MutableList(sectionNum) { 0 }
        this.secCloudImageNum = MutableList(sectionNum) { 0 }
        this.secCloudGifNum = MutableList(sectionNum) { 0 }
        this.secCloudVideoNum = MutableList(sectionNum) { 0 }
        this.secTextToSpeechMaterial = MutableList(sectionNum) { "" }
        this.secTextToSpeechTime = MutableList(sectionNum) { 0 }
        this.secSpeechToTextTime = MutableList(sectionNum) { 0 }

        // The forEachIndexed index is the section's position in every list, so list entry i always
        // describes createParts[i].
        createParts.forEachIndexed { index, part ->
            secTextLength[index] = part.subTitleText.length
            part.mediaItemEntities.forEach { mediaItem ->
                when {
                    mediaItem.isImage() -> {
                        if (mediaItem is AlbumMediaItem) {
                            secLocalImageNum.addAndSet(index)
                        } else {
                            secCloudImageNum.addAndSet(index)
                        }
                    }
                    mediaItem.isGif() -> {
                        if (mediaItem is AlbumMediaItem) {
                            secLocalGifNum.addAndSet(index)
                        } else {
                            secCloudGifNum.addAndSet(index)
                        }
                    }
                    mediaItem.isVideo() -> {
                        if (mediaItem is AlbumMediaItem) {
                            secLocalVideoNum.addAndSet(index)
                        } else {
                            secCloudVideoNum.addAndSet(index)
                        }
                    }
                }
            }
            // Any voiceSource other than 1 or 2 leaves this section's material as "" and both
            // durations as 0.
            when(part.voiceSource){
                // TTS 配音
                1 -> {
                    secTextToSpeechMaterial[index] = part.voiceName
                    secTextToSpeechTime[index] = part.textVoiceDuration
                }
                // ASR 配音
                2 -> {
                    secSpeechToTextTime[index] = part.textVoiceDuration
                }
            }
        }
    }

    /**
     * Increments one counter in place. The index must already exist, which the sizing in
     * buildCreatePartsInfo ensures.
     */
    private fun MutableList<Int>.addAndSet(index: Int) {
        this[index] = this[index] + 1
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; any change to one side must be
     * mirrored on the other, or later values are read from the wrong bytes. The non-null
     * assertions rely on the writer never putting a null string.
     */
    constructor(parcel: Parcel) : this(
        Entrance.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt().let { count ->
            ArrayList<Int>(count).also { list ->
                var i = count
                // Reads exactly the count that writeToParcel stored just before the items, so a
                // list written with three entries comes back as a three-element ArrayList.
                while (i != 0) {
                    list.add(parcel.readInt()); i--
                }
            }
        },
        parcel.readInt().let { count ->
            ArrayList<Int>(count).also { list ->
                var i = count
                while (i != 0) {
                    list.add(parcel.readInt()); i--
                }
            }
        },
        parcel.readInt().let { count ->
            ArrayList<Int>(count).also { list ->
                var i = count
                while (i != 0) {
                    list.add(parcel.readInt()); i--
                }
            }
        },
        parcel.readInt().let { count ->
            ArrayList<Int>(count).also { list ->
                var i = count
                while (i != 0) {
                    list.add(parcel.readInt()); i--
                }
            }
        },
        parcel.readInt().let { count ->
            ArrayList<Int>(count).also { list ->
                var i = count
                while (i != 0) {
                    list.add(parcel.readInt()); i--
                }
            }
        },
        parcel.readInt().let { count ->
            ArrayList<Int>(count).also { list ->
                var i = count
                while (i != 0) {
                    list.add(parcel.readInt()); i--
                }
            }
        },
        parcel.readInt().let { count ->
            ArrayList<Int>(count).also { list ->
                var i = count
                while (i != 0) {
                    list.add(parcel.readInt()); i--
                }
            }
        },
        parcel.createStringArrayList()!!,
        parcel.readInt().let { count ->
            ArrayList<Int>(count).also { list ->
                var i = count
                while (i != 0) {
                    list.add(parcel.readInt()); i--
                }
            }
        },
        parcel.readInt().let { count ->
            ArrayList<Int>(count).also { list ->
                var i = count
                while (i != 0) {
                    list.add(parcel.readInt()); i--
                }
            }
        },
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!

    )

    /**
     * Zero signals that no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * sectionNum is written on its own, apart from the list sizes, so each list is rebuilt with
     * its own length whether or not it matches sectionNum. The boolean is sent as 1 or 0 and read
     * back as non-zero.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(entrance.name)
        parcel.writeString(draftId)
        parcel.writeString(projectId)
        parcel.writeLong(editStartTime)
        parcel.writeLong(editCostTime)
        parcel.writeLong(composeStartTime)
        parcel.writeLong(composeCostTime)
        parcel.writeLong(uploadStartTime)
        parcel.writeLong(uploadCostTime)
        parcel.writeInt(if (isPureUploadVideo) 1 else 0)
        parcel.writeInt(sectionNum)
        parcel.writeInt(secTextLength.size)
        secTextLength.forEach { parcel.writeInt(it) }
        parcel.writeInt(secLocalImageNum.size)
        secLocalImageNum.forEach { parcel.writeInt(it) }
        parcel.writeInt(secLocalGifNum.size)
        secLocalGifNum.forEach { parcel.writeInt(it) }
        parcel.writeInt(secLocalVideoNum.size)
        secLocalVideoNum.forEach { parcel.writeInt(it) }
        parcel.writeInt(secCloudImageNum.size)
        secCloudImageNum.forEach { parcel.writeInt(it) }
        parcel.writeInt(secCloudGifNum.size)
        secCloudGifNum.forEach { parcel.writeInt(it) }
        parcel.writeInt(secCloudVideoNum.size)
        secCloudVideoNum.forEach { parcel.writeInt(it) }
        // This list goes through the platform's string-list helpers, which the constructor matches
        // with createStringArrayList at the same position.
        parcel.writeStringList(secTextToSpeechMaterial)
        parcel.writeInt(secTextToSpeechTime.size)
        secTextToSpeechTime.forEach { parcel.writeInt(it) }
        parcel.writeInt(secSpeechToTextTime.size)
        secSpeechToTextTime.forEach { parcel.writeInt(it) }
        parcel.writeString(musicName)
        parcel.writeString(musicUrl)
        parcel.writeString(musicType)
        parcel.writeString(isMusicClip)
    }

    /**
     * The companion object is named CREATOR so that a static CREATOR field exists on the class,
     * which is where Android looks for a Parcelable's creator.
     */
    companion object CREATOR : Parcelable.Creator<VideoPublishParams> {
        override fun createFromParcel(parcel: Parcel): VideoPublishParams {
            return VideoPublishParams(parcel)
        }

        /**
         * Returns an array of nulls for the framework to fill when unparcelling arrays of this
         * type.
         */
        override fun newArray(size: Int): Array<VideoPublishParams?> {
            return arrayOfNulls(size)
        }
    }
}
