/*
 * Stores speech speed and pitch as percentages that start at 50, and turns each into a signed rate
 * centered on zero. Only these two ints are written to a Parcel and compared for equality.
 */
package com.cytelix.piaoquanvideoplus.videocreate

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

/**
 * 发音人配置
 */

data class VoiceConfig(
    //语速配置
    var speedRatePercent: Int = 50,
    //语调配置
    var pitchRatePercent: Int = 50,
) : Parcelable, Serializable {
    /**
     * Reads speed before pitch, matching writeToParcel; swapping the order would swap the two
     * values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(speedRatePercent)
        parcel.writeInt(pitchRatePercent)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VoiceConfig> {
        override fun createFromParcel(parcel: Parcel): VoiceConfig {
            return VoiceConfig(parcel)
        }

        override fun newArray(size: Int): Array<VoiceConfig?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * 50 gives 0, 0 gives -500 and 100 gives 500; nothing here limits the percent, so a value
     * outside 0..100 gives a rate beyond that span.
     */
    fun getSpeechRate(): Int {
        return speedRatePercent * 10 - 500
    }

    /**
     * Uses the same mapping as getSpeechRate, applied to pitch.
     */
    fun getPitchRate(): Int {
        return pitchRatePercent * 10 - 500
    }

    // Equality requires the exact same runtime class
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VoiceConfig

        if (speedRatePercent != other.speedRatePercent) return false
        return pitchRatePercent == other.pitchRatePercent
    }

    /**
     * Hashes the same two fields that equals compares, as 31 * speed + pitch, so 50 and 50 give
     * 1600.
     */
    override fun hashCode(): Int {
        var result = speedRatePercent
        result = 31 * result + pitchRatePercent
        return result
    }
}
