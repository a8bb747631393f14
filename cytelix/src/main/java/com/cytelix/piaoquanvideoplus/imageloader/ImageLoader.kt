package com.cytelix.piaoquanvideoplus.imageloader

import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads images into views (hands on to Glide). */
class ImageLoader private constructor() {
    fun displayImage(url: String?, imageView: ImageView) {
        Glide.with(imageView.context.applicationContext).load(url).into(imageView)
    }

    companion object {
        private val instance = ImageLoader()

        @JvmStatic
        fun getInstance() = instance
    }
}
