package com.cytelix.piaoquanvideoplus.common

import android.content.Context
import com.cytelix.piaoquanvideoplus.util.PrefUtils

/** The H5 pages of the software licence and the user agreement. */
const val PROTOCOL_ADDR = "https://api.example/longvideoapi/h5/protocol/software"
const val PROTOCOL_ADDR_USER = "https://api.example/longvideoapi/h5/protocol/user"

/** After an account switch: forgets what belonged to the old account (its category order). */
fun resetPreferences(context: Context) {
    PrefUtils.putString(context, "KEY_CATEGORIES_V_1_2_2", "")
}

/** The category order kept in the preferences (Gson). */
class CategoryCache(currentCategories: List<com.cytelix.piaoquanvideoplus.bean.VideoCategoryBean>) {
    val currentCategories: MutableList<com.cytelix.piaoquanvideoplus.bean.VideoCategoryBean> = currentCategories.toMutableList()
}
