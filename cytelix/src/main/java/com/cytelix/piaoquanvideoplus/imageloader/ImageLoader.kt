package com.cytelix.piaoquanvideoplus.imageloader

import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads images into views (hands on to Glide). */
class ImageLoader private constructor() {
    fun displayImage(url: String?, imageView: ImageView) {
        Glide.with(imageView.context.applicationContext).load(url).into(imageView)
    }

    /** With a placeholder picture while loading and when the load fails. */
    fun displayImage(url: String?, placeholderRes: Int, imageView: ImageView) {
        Glide.with(imageView.context.applicationContext).load(url).placeholder(placeholderRes).error(placeholderRes).into(imageView)
    }

    /** With a placeholder while loading and another picture when the load fails. */
    fun displayImage(url: String?, placeholderRes: Int, errorRes: Int, imageView: ImageView) {
        Glide.with(imageView.context.applicationContext).load(url).placeholder(placeholderRes).error(errorRes).into(imageView)
    }

    /** With placeholder shown until the image is there (e.g. the image shown before). */
    fun displayImage(url: String?, placeholder: android.graphics.drawable.Drawable?, imageView: ImageView) {
        Glide.with(imageView.context.applicationContext).load(url).placeholder(placeholder).into(imageView)
    }

    /** With rounded corners of radius px. */
    fun displayRoundImage(url: String?, imageView: ImageView, radius: Float) {
        imageView.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        imageView.clipToOutline = true
        Glide.with(imageView.context.applicationContext).load(url).centerCrop().into(imageView)
    }

    companion object {
        private val instance = ImageLoader()

        @JvmStatic
        fun getInstance() = instance
    }
}
