package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import com.samsung.android.gallery.support.cache.CacheManager
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

object BitmapUtils {
    private const val TAG = "BitmapUtils"
    private const val MAX_BITMAP_SIDE = 4096

    fun applyBitmapPool(options: BitmapFactory.Options) {
        BitmapPool.applyBitmapPool(options)
    }

    fun resizeForMaxBitmapSize(bitmap: Bitmap?): Bitmap? = resizeForMaxBitmapSize(bitmap, true)

    /**
     * Scales a bitmap whose longer side exceeds MAX_BITMAP_SIDE down to it; others stay as they are.
     */
    fun resizeForMaxBitmapSize(bitmap: Bitmap?, resizeIfNeeded: Boolean): Bitmap? {
        if (bitmap == null || !resizeIfNeeded) return bitmap
        val side = max(bitmap.width, bitmap.height)
        if (side <= MAX_BITMAP_SIDE) return bitmap
        return resizeBitmapByScale(bitmap, MAX_BITMAP_SIDE.toFloat() / side)?.also { putBitmap(bitmap) }
    }

    /**
     * Decodes the bytes that CacheManager holds for the key, or null when there are none.
     */
    fun getDiskCache(cacheId: Int, key: ByteArray): Bitmap? {
        return CacheManager.getInstance().getInputStream(cacheId, key)?.use {
            BitmapFactory.decodeStream(it, null, BitmapOptions().setDecodable())
        }
    }

    fun createBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap {
        return BitmapPool.get(width, height, config)
    }

    fun getBitmapFromDrawable(drawable: Drawable, width: Int, height: Int): Bitmap? {
        val bitmap = createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    fun putBitmap(bitmap: Bitmap?) {
        BitmapPool.put(bitmap)
    }

    fun resizeBitmapByScale(bitmap: Bitmap, scale: Float): Bitmap? {
        val width = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
        if (width == bitmap.width && height == bitmap.height) return bitmap
        return BitmapOperator.resize(bitmap, width, height)
    }

    /**
     * A size x size bitmap of the source's centre, scaled so that its shorter side fits.
     */
    fun resizeAndCropCenter(bitmap: Bitmap, size: Int): Bitmap? {
        val operator = EnhancedBitmapOperator(bitmap)
        operator.resize(size, size)
        return operator.apply()
    }

    fun compressToBytes(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    fun getSimpleLog(bitmap: Bitmap?): String {
        return if (bitmap == null) "null" else "Bitmap{${bitmap.width}x${bitmap.height},${bitmap.config}}"
    }

    /**
     * The largest power of two that keeps both decoded sides at or above the requested ones.
     */
    fun calculateInSampleSizeLower(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var sampleSize = 1
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Decodes the file with its longer side at most maxSize (0: no limit), rotated by orientation.
     */
    fun getDecodedBitmap(path: String, orientation: Int, maxSize: Int, usePool: Boolean, preferJavaHeap: Boolean): Bitmap? {
        val options = BitmapOptions(path).setPreferredHeap(preferJavaHeap)
        options.inSampleSize = 1
        if (maxSize > 0) {
            while (max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
                options.inSampleSize *= 2
            }
        }
        if (usePool) applyBitmapPool(options)
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        return BitmapOperator.rotate(bitmap, orientation)
    }

    fun saveBitmapAsJpeg(bitmap: Bitmap) {
        val file = File(AppResources.getConfigPath(), "dump_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        Log.d(TAG, "saveBitmapAsJpeg ${file.path}")
    }
}
