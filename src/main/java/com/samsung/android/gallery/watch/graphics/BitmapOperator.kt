/*
 * Stateless helpers that resize, crop and rotate by drawing the source onto a bitmap taken from
 * BitmapPool with a shared dithering and filtering paint. The source is only read, and each call
 * returns another bitmap. The output keeps the source config, or RGB_565 when the source has none.
 */
package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import com.samsung.android.gallery.support.utils.Log

object BitmapOperator {
    private val PAINT = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)

    private fun getConfig(bitmap: Bitmap?): Bitmap.Config {
        val config: Bitmap.Config? = bitmap?.config
        return config ?: Bitmap.Config.RGB_565
    }

    fun resize(bitmap: Bitmap?, width: Int, height: Int): Bitmap? {
        // Axes scale independently, so aspect ratio is not kept: 400x200 resized to 200x200 gives
        // scaleX 0.5 and scaleY 1.0.
        val canvasScaleX = width / bitmap!!.width.toFloat()
        val canvasScaleY = height / bitmap.height.toFloat()
        val newBitmap: Bitmap =
                BitmapPool.get(width, height, getConfig(bitmap))
        val canvas = Canvas(newBitmap)
        canvas.scale(canvasScaleX, canvasScaleY)
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, PAINT)
        return newBitmap
    }

    fun crop(bitmap: Bitmap?, rect: Rect?): Bitmap? {
        val width = rect!!.width()
        val height = rect.height()
        if (width <= 0 || height <= 0) {
            Log.e("BitmapOperator", "crop failed {$width,$height}")
            return null
        }
        val bmp: Bitmap = BitmapPool.get(width, height, getConfig(bitmap))
        val canvas = Canvas(bmp)
        // Shifting by the rect's top-left puts that corner at the origin, so rect (50,20,150,120)
        // yields a 100x100 bitmap of just that region.
        canvas.translate(-rect.left.toFloat(), -rect.top.toFloat())
        canvas.drawBitmap(bitmap!!, 0.0f, 0.0f, PAINT)
        return bmp
    }

    fun rotate(bitmap: Bitmap?, degree: Int): Bitmap? {
        if (bitmap == null || degree == 0) {
            return bitmap
        }
        val bitmapW = bitmap.width
        val bitmapH = bitmap.height
        val halfW = bitmapW / 2
        val halfH = bitmapH / 2
        val matrix = Matrix()
        matrix.setRotate(degree.toFloat(), halfW.toFloat(), halfH.toFloat())
        val newBitmap: Bitmap = when (degree) {
            90, 270 -> {
                val bmp = BitmapPool.get(bitmapH, bitmapW, getConfig(bitmap))
                // The rotation pivots on the source centre, so for 400x200 the distance is 100 and
                // the shift (-100,100) moves the rotated image into the 200x400 output.
                val translateDist = (halfW - halfH).toFloat()
                matrix.postTranslate(-translateDist, translateDist)
                bmp
            }
            else -> {
                BitmapPool.get(bitmapW, bitmapH, getConfig(bitmap))
            }
        }
        val canvas = Canvas(newBitmap)
        canvas.drawBitmap(bitmap, matrix, PAINT)
        return newBitmap
    }
}
