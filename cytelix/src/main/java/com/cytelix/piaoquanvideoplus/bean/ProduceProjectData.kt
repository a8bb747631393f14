/*
 * Carries a draft's reproduce and share metadata between Android components as a Parcelable. The
 * parcel constructor reads fields in exactly the order writeToParcel writes them, and CREATOR
 * rebuilds instances through that constructor.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcel
import android.os.Parcelable

data class ProduceProjectData(
    //可否分享重制标记 1可以，0不行
    val canReproduce:Int=0,
    //本草稿的projectID
    val projectId:String?="",
    //本稿被分享的次数
    val reProduceCount:Int=0,
    //是否有分享/重制的按钮 1是 0否
    val reProduceVideoFlag:Int=0,
    //父草稿id
    val parentProjectId:String? = null,
    //父视频id
    val parentVideoId:Int? = null,
    //父根草稿id
    val rootProjectId:String? = null,
):Parcelable{
    /**
     * Reads must stay in write order; the nullable parentVideoId is preceded by a presence flag,
     * so null is read back as null rather than zero.
     */
    constructor(parcel:Parcel):this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt()!=0) parcel.readInt() else null,
        parcel.readString(),
    ){}

    override fun writeToParcel(parcel:Parcel,flag:Int){
        parcel.writeInt(canReproduce)
        parcel.writeString(projectId)
        parcel.writeInt(reProduceCount)
        parcel.writeInt(reProduceVideoFlag)
        parcel.writeString(parentProjectId)
        // A null id writes only 0, so the reader skips the value; 7 writes 1 then 7.
        if (parentVideoId!=null){
            parcel.writeInt(1)
            parcel.writeInt(parentVideoId)
        }else{
            parcel.writeInt(0)
        }
        parcel.writeString(rootProjectId)
    }

    override fun describeContents():Int{
        return 0
    }

    /**
     * Android finds the Parcelable factory through this CREATOR name.
     */
    companion object CREATOR:Parcelable.Creator<ProduceProjectData>{
        override fun createFromParcel(parcel:Parcel):ProduceProjectData{
            return ProduceProjectData(parcel)
        }

        override fun newArray(size:Int):Array<ProduceProjectData?>{
            return arrayOfNulls(size)
        }
    }
}
