package com.cytelix.piaoquanvideoplus.album.matisse.internal.entity

/** Why an item can't be picked: form 0 is a toast with message. */
class IncapableCause(val form: Int, val message: String)
