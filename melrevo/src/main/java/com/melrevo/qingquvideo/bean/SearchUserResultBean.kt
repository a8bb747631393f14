/*
 * Pairs a count with the list of user search items.
 */
package com.melrevo.qingquvideo.bean

data class SearchUserResultBean(
    var count: Int,
    var users: List<SearchUserBean>
)
