/*
 * Describes a video category tag that can hold nested child categories, and sends the whole tree
 * through an Android Parcel. The write and read steps must keep the same field order, recursing
 * into each child. Equality and hashing use only the id and name.
 */
package com.cytelix.piaoquanvideoplus.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * @Description: 视频二级分类 标签
 */
data class VideoCategoryBean(
  val categoryId: Int,
  var categoryName: String?,
  val tagSet: String,
  var childCategoryList:
  List<VideoCategoryBean>?
) : Parcelable {

  // Equality only considers the category name and id
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // A null or a different class fails here, so the cast below cannot throw.
    if (javaClass != other?.javaClass) return false
    other as VideoCategoryBean
    return other.categoryName == this.categoryName && other.categoryId == this.categoryId
  }

  override fun hashCode(): Int {
    // A null name seeds the hash with 1.
    var result = categoryName?.hashCode() ?: 1
    result = result * 31 + (categoryId xor (categoryId ushr 32))
    return result
  }

  companion object CREATOR : Parcelable.Creator<VideoCategoryBean> {
    override fun createFromParcel(parcel: Parcel): VideoCategoryBean {
      return VideoCategoryBean(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()!!,
        if (parcel.readInt() != 0) {
          val size = parcel.readInt()
          ArrayList<VideoCategoryBean>(size).apply {
            repeat(size) { add(VideoCategoryBean.createFromParcel(parcel)) }
          }
        } else {
          null
        }
      )
    }

    override fun newArray(size: Int): Array<VideoCategoryBean?> {
      return arrayOfNulls(size)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(categoryId)
    parcel.writeString(categoryName)
    parcel.writeString(tagSet)
    // Writing 1 and then the size lets the reader tell null from an empty list; two children write
    // 1, 2, then each child.
    if (childCategoryList != null) {
      parcel.writeInt(1)
      parcel.writeInt(childCategoryList!!.size)
      childCategoryList!!.forEach { it.writeToParcel(parcel, 0) }
    } else {
      parcel.writeInt(0)
    }

  }
}
