/*
 * Holds one part of a draft (its text, sentence breakdown, voice settings and media list) and
 * writes it to a Parcel by hand. writeToParcel writes the fields in a fixed order, storing
 * booleans as ints and each list as a count followed by its elements. Creator.createFromParcel
 * reads them back in exactly that order, so adding or reordering a field means changing both
 * methods together. CREATOR is the entry point Android uses to rebuild the object.
 */
package com.cytelix.piaoquanvideoplus.videocreate.draft

import android.os.Parcel
import android.os.Parcelable

import com.cytelix.piaoquanvideoplus.videocreate.SentenceText
import com.cytelix.piaoquanvideoplus.videocreate.VoiceConfig

data class DraftPartItem (var partId: Int = 0,
                          var selected: Boolean = false,
                          var hasText: Boolean = false,                      // 是否至少有一句文案
                          var originalText: String = "",          // 原始文案
                          var sentenceTexts: List<SentenceText> = mutableListOf(),    // 处理后的每个句子
                          var sentenceVoiceCompleted: Boolean = false,    // 是否已经产生过合成音

                          // 文字配音相关
                          var voiceName: String = "Ruoxi",
                          var voiceConfig: VoiceConfig = VoiceConfig(),
                          var voiceAvatar: String = "",
                          var hasUseVoice: Boolean = false,
                          var voiceSpeakerGender: Int = 1,

                          var mediaItemEntities: MutableList<MediaEntity>) : Parcelable {
    /**
     * Embedded SentenceText, VoiceConfig and MediaEntity objects are written inline through their
     * own writeToParcel, so the reader must call each matching CREATOR at the same position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(partId)
        // Booleans become 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeInt(if (hasText) 1 else 0)
        parcel.writeString(originalText)
        // The count prefix tells the reader how many SentenceText records follow; an empty list
        // writes only 0.
        parcel.writeInt(sentenceTexts.size)
        for (sentenceText in sentenceTexts) {
            sentenceText.writeToParcel(parcel, 0)
        }
        parcel.writeInt(if (sentenceVoiceCompleted) 1 else 0)
        parcel.writeString(voiceName)
        // voiceConfig is non-null and carries no presence marker, so its record always sits
        // between voiceName and voiceAvatar.
        voiceConfig.writeToParcel(parcel, 0)
        parcel.writeString(voiceAvatar)
        parcel.writeInt(if (hasUseVoice) 1 else 0)
        parcel.writeInt(voiceSpeakerGender)

        parcel.writeInt(mediaItemEntities.size)
        for (mediaItemEntity in mediaItemEntities) {
            mediaItemEntity.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<DraftPartItem> {
        override fun createFromParcel(parcel: Parcel): DraftPartItem {
            val partId = parcel.readInt()
            val selected = parcel.readInt() != 0
            val hasText = parcel.readInt() != 0
            // The !! relies on the writer having stored a non-null String, which the property's
            // non-null type ensures.
            val originalText = parcel.readString()!!
            val sentenceTextsSize = parcel.readInt()
            // The list is pre-sized to the stored count: a count of 3 reads three SentenceText
            // records back to back before sentenceVoiceCompleted.
            val sentenceTexts = ArrayList<SentenceText>(sentenceTextsSize)
            repeat(sentenceTextsSize) {
                val sentenceText = SentenceText.CREATOR.createFromParcel(parcel)
                sentenceTexts.add(sentenceText)
            }
            val sentenceVoiceCompleted = parcel.readInt() != 0
            val voiceName = parcel.readString()!!
            val voiceConfig = VoiceConfig.CREATOR.createFromParcel(parcel)
            val voiceAvatar = parcel.readString()!!
            val hasUseVoice = parcel.readInt() != 0
            val voiceSpeakerGender = parcel.readInt()

            val mediaItemEntitiesSize = parcel.readInt()
            val mediaItemEntities = ArrayList<MediaEntity>(mediaItemEntitiesSize)
            repeat(mediaItemEntitiesSize) {
                val mediaItemEntity = MediaEntity.CREATOR.createFromParcel(parcel)
                mediaItemEntities.add(mediaItemEntity)
            }
            // Both restored lists are ArrayLists, so mediaItemEntities is mutable again after
            // unparceling.
            return DraftPartItem(
                partId,
                selected,
                hasText,
                originalText,
                sentenceTexts,
                sentenceVoiceCompleted,
                voiceName,
                voiceConfig,
                voiceAvatar,
                hasUseVoice,
                voiceSpeakerGender,
                mediaItemEntities
            )
        }

        /**
         * Parcel uses this when reading arrays of this type; every slot starts as null.
         */
        override fun newArray(size: Int): Array<DraftPartItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DraftPartItem> = Creator()
    }
}
