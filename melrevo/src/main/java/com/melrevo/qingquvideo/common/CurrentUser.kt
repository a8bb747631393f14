package com.melrevo.qingquvideo.common

import com.melrevo.qingquvideo.database.model.UserModel

/**
 * The logged-in user ([currentUser]), in the call form the screens use.
 */
fun getCurrentUser(): UserModel? = currentUser
