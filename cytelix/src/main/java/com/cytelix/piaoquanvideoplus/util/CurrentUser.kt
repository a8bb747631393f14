package com.cytelix.piaoquanvideoplus.util

import com.cytelix.piaoquanvideoplus.database.model.UserModel

/** The getter-form callers of currentUser (LoginUtil.kt) use. */
fun getCurrentUser(): UserModel? = currentUser
