package com.cytelix.piaoquanvideoplus.album.matisse

// TEMPORARY placeholder so that the message page builds until the Mine branch (cy-mine) brings album/matisse/Launch.kt
// in from the root src/main/java (it declares the real check); delete this file on that merge.
fun android.app.Activity.uploadAvailableCheck(callback: () -> Unit) = callback()
