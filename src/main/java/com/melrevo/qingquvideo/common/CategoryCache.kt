package com.melrevo.qingquvideo.common

import com.melrevo.qingquvideo.bean.VideoCategoryBean

/**
 * The categories of the home page in the order the user keeps them, as saved in the settings.
 */
class CategoryCache(val currentCategories: List<VideoCategoryBean>)
