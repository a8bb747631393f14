package com.cytelix.piaoquanvideoplus.util

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    /** The object as JSON. */
    @JvmStatic
    fun t2Json2(t: Any?): String = gson.toJson(t)

    /** The bean of that JSON (null for null or empty JSON). */
    @JvmStatic
    fun <T> json2Bean(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)
}
