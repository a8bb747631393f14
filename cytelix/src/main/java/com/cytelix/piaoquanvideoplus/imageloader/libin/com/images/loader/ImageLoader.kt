/*
 * The static with method starts a fresh builder for one Glide load, and the setters record its
 * options. into then loads the url as a bitmap, either plainly or as a circle.
 */
package com.cytelix.piaoquanvideoplus.imageloader.libin.com.images.loader

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget

/** A load request: with(ctx).asCircle().placeHolder(res).url(url).into(view), handed on to Glide. */
class ImageLoader private constructor(private val context: Context) {
    private var circle = false
    private var placeHolder = 0
    private var url: String? = null

    fun asCircle() = apply { circle = true }

    fun placeHolder(resId: Int) = apply { placeHolder = resId }

    fun url(url: String?) = apply { this.url = url }

    fun into(imageView: ImageView) {
        // With asBitmap the target receives a Bitmap, which the circle branch needs.
        val request = Glide.with(context).load(url).asBitmap().placeholder(placeHolder)
        if (!circle) {
            request.into(imageView)
            return
        }
        request.into(object : BitmapImageViewTarget(imageView) {
            override fun setResource(resource: Bitmap?) {
                resource ?: return
                // RoundedBitmapDrawable with isCircular clips the bitmap to a circle in place of
                // the plain bitmap.
                imageView.setImageDrawable(RoundedBitmapDrawableFactory.create(imageView.resources, resource).apply { isCircular = true })
            }
        })
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = ImageLoader(context)
    }
}
