/*
 * Stores the category list in preferences under one fixed key, as JSON of a `CategoryCache`, and
 * merges server lists into it. `saveCategoriesFromServer` reads the stored list, edits it in place
 * and writes the whole list back.
 */
package com.cytelix.piaoquanvideoplus.common

import android.content.Context
import com.google.gson.Gson
import com.cytelix.piaoquanvideoplus.bean.VideoCategoryBean
import com.cytelix.piaoquanvideoplus.http.RxManager
import com.cytelix.piaoquanvideoplus.util.PrefUtils

fun saveVideoCategories(context: Context, currentCategories: List<VideoCategoryBean>) {
    val cache = CategoryCache(currentCategories)
    val cacheJson = Gson().toJson(cache)
    PrefUtils.putString(context, "KEY_CATEGORIES_V_1_2_2", cacheJson)
}

val rxManager: RxManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { RxManager() }
fun getCategories(context: Context): MutableList<VideoCategoryBean> {
    val cachedJson = PrefUtils.getString(context, "KEY_CATEGORIES_V_1_2_2", "")
    // Null or empty stored JSON means there is no cache yet, so a new empty list is returned
    // without parsing.
    if (cachedJson.isNullOrEmpty()) {
        return ArrayList()
    }
    val cache: CategoryCache = Gson().fromJson(cachedJson, CategoryCache::class.java)
    return cache.currentCategories
}

fun saveCategoriesFromServer(context: Context, latestCategories: List<VideoCategoryBean>) {
    val currentCategories = getCategories(context)
    // On the first sync, the server list is stored as it is.
    if (currentCategories.isEmpty()) {
        saveVideoCategories(context, latestCategories)
    } else {
        // 添加所有服务端新增的分类
        for (categoryBean in latestCategories) {
            // Membership uses `VideoCategoryBean` equality. For example, local [A,B] and server
            // [B,C] become [A,B,C] here and then [B,C] after the removal loop. Kept categories
            // stay in local order and new ones are appended.
            if (!currentCategories.contains(categoryBean)) {
                currentCategories.add(categoryBean)
            }
        }
        // 删除所有服务端删除的分类
        val sIterator = currentCategories.iterator()
        while (sIterator.hasNext()) {
            val categoryBean = sIterator.next()
            if (!latestCategories.contains(categoryBean)) {
                sIterator.remove()
            }
        }
        // 更新分类子分类
        for (categoryBean in currentCategories) {
            for (categoryBeanServer in latestCategories) {
                // A child list is copied only when both id and name match.
                if (categoryBean.categoryId == categoryBeanServer.categoryId && categoryBean.categoryName == categoryBeanServer.categoryName) {
                    categoryBean.childCategoryList = categoryBeanServer.childCategoryList
                }
            }
        }
        saveVideoCategories(context, currentCategories)
    }
}
