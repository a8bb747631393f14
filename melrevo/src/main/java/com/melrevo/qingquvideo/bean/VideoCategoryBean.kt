/*
 * Holds a video category with an id, a name, a tag string and optional nested subcategories, and
 * lets it pass through an Android Parcel. writeToParcel and CREATOR.createFromParcel must agree on
 * one layout: id, name, tag string, a presence flag, then the child count and each child written
 * recursively in the same layout. Equality compares only name and id, ignoring tags and children.
 */
package com.melrevo.qingquvideo.bean

import android.os.Parcel
import android.os.Parcelable

data class VideoCategoryBean(
    val categoryId: Int,
    var categoryName: String?,
    val tagSet: String,
    var childCategoryList: List<VideoCategoryBean>?
) : Parcelable {
    override fun hashCode(): Int {
        return (categoryName?.hashCode() ?: 1) * 31 + (categoryId xor (categoryId ushr 32))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as VideoCategoryBean

        return other.categoryName == categoryName && other.categoryId == categoryId
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(categoryId)
        parcel.writeString(categoryName)
        parcel.writeString(tagSet)

        // Flag 0 stands for a null list; an empty list still writes 1 and a count of 0, so it
        // reads back empty rather than null.
        if (childCategoryList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(childCategoryList?.size ?: 0)
            childCategoryList?.forEach { it.writeToParcel(parcel, 0) }
        }
    }

    companion object CREATOR : Parcelable.Creator<VideoCategoryBean> {
        override fun createFromParcel(parcel: Parcel): VideoCategoryBean {
            val categoryId = parcel.readInt()
            val categoryName = parcel.readString()
            // The assertion holds for parcels written by writeToParcel, because tagSet is non-null
            // there.
            val tagSet = parcel.readString()!!
            var childCategoryList: ArrayList<VideoCategoryBean>? = null
            if (parcel.readInt() != 0) {
                val i = parcel.readInt()
                childCategoryList = ArrayList(i)
                (0 until i).forEach { _ ->
                    childCategoryList.add(CREATOR.createFromParcel(parcel))
                }
            }

            return VideoCategoryBean(categoryId, categoryName, tagSet, childCategoryList)
        }

        override fun newArray(size: Int): Array<VideoCategoryBean?> {
            return arrayOfNulls(size)
        }
    }
}
