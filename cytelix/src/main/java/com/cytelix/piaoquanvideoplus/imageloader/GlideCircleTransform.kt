/*
 * This Glide transformation turns any bitmap into a circle of its shorter side's diameter, cut
 * from the picture's middle.
 */
package com.cytelix.piaoquanvideoplus.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/** Glide's circle crop of the centred square of a picture (avatars). */
class GlideCircleTransform(context: Context) : BitmapTransformation(context) {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val size = Math.min(toTransform.width, toTransform.height)
        // For a 400x300 bitmap, size is 300 and the crop starts at x (400-300)/2 = 50, y 0.
        val squared = Bitmap.createBitmap(toTransform, (toTransform.width - size) / 2, (toTransform.height - size) / 2, size, size)
        // When the pool has no bitmap of that size, a new one is made.
        val result = pool.get(size, size, Bitmap.Config.ARGB_8888) ?: Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val r = size / 2f
        Canvas(result).drawCircle(r, r, r, paint)
        return result
    }

    /**
     * Glide keys its cache on this id, so every instance counts as the same transformation.
     */
    override fun getId(): String = javaClass.name
}
