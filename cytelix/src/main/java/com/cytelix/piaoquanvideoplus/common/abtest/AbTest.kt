package com.cytelix.piaoquanvideoplus.common.abtest

import com.cytelix.piaoquanvideoplus.App

/** A/B switches from the backend's A/B data (App.sAbInfoDataMap); off when the data doesn't name them. */
fun isNewLoginType(): Boolean = App.sAbInfoDataMap["newLoginType"]?.toString() == "1"

fun isNewTabLogin(): Boolean = App.sAbInfoDataMap["newTabLogin"]?.toString() == "1"
