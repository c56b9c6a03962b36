/*
 * Wraps GlideBitmapPool with a reference count and a one-permit semaphore. open and close count
 * users, and only the close that brings the count to zero clears pooled memory. get and
 * applyBitmapPool wait at most 10 ms for the lock. On timeout or error get falls back to a fresh
 * bitmap, while applyBitmapPool leaves inBitmap unset.
 */
package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.glidebitmappool.GlideBitmapPool
import com.glidebitmappool.internal.Util
import com.samsung.android.gallery.support.utils.Log
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil

object BitmapPool {
    private val LOCK = Semaphore(1)
    private val sRefCount = AtomicInteger(0)
    fun open() {
        // Only the first opener, going from 0 to 1, logs.
        if (sRefCount.getAndIncrement() == 0) {
            Log.d("BitmapPool", "open " + sRefCount)
        }
    }

    fun close() {
        // Pool memory is cleared only when the count returns to exactly 0.
        if (sRefCount.decrementAndGet() == 0) {
            Log.d("BitmapPool", "close " + sRefCount)
            clearMemory()
        }
    }

    fun put(bitmap: Bitmap?) {
        // Recycled or immutable bitmaps cannot be drawn into or decoded into again, so they are
        // not pooled.
        if (null == bitmap || bitmap.isRecycled || !bitmap.isMutable) {
            return
        }
        GlideBitmapPool.putBitmap(bitmap)
    }

    fun get(width: Int, height: Int, config: Bitmap.Config): Bitmap {
        try {
            if (LOCK.tryAcquire(10L, TimeUnit.MILLISECONDS)) {
                try {
                    return GlideBitmapPool.getBitmap(width, height, config)
                }
                finally {
                    LOCK.release()
                }
            }
            Log.w("BitmapPool", "get failed. lock")
        } catch (e: Exception) {
            Log.e("BitmapPool", "get failed {$width,$height,$config}", e)
        }
        // Reached on lock timeout or exception, allocating outside the pool.
        return Bitmap.createBitmap(width, height, config)
    }

    fun clearMemory() {
        GlideBitmapPool.clearMemory()
    }

    fun applyBitmapPool(options: BitmapFactory.Options) {
        if (hasInvalidSize(options)) {
            return
        }
        try {
            var inBitmap: Bitmap? = null
            if (LOCK.tryAcquire(10L, TimeUnit.MILLISECONDS)) {
                try {
                    // Decoded size rounds up: 4000x3000 at inSampleSize 3 asks the pool for
                    // 1334x1000.
                    val width = ceil(options.outWidth / options.inSampleSize.toDouble()).toInt()
                    val height = ceil(options.outHeight / options.inSampleSize.toDouble()).toInt()
                    inBitmap = GlideBitmapPool.getBitmap(width, height, options.outConfig)
                }
                finally {
                    LOCK.release()
                }
            } else {
                Log.e("BitmapPool", "applyBitmapPool failed. lock")
            }
            // When the pooled bitmap fails this check, inBitmap stays unset and the decoder
            // allocates its own.
            if (inBitmap != null && Util.canUseForInBitmap(inBitmap, options)) {
                options.inBitmap = inBitmap
                // Oversized row bytes are only logged; the bitmap is still used.
                if (inBitmap.rowBytes > 1000000) {
                    Log.e("BitmapPool", "too big bitmap")
                }
            } else {
                Log.d("BitmapPool", "fail to use BitmapPool")
            }
        } catch (e: Exception) {
            Log.w("BitmapPool", "applyBitmapPool failed. " + options.outWidth + "x" + options.outHeight + "/" + options.inSampleSize, e)
        }
    }

    private fun hasInvalidSize(options: BitmapFactory.Options): Boolean {
        // Rejects sizes that are not positive, such as the -1 BitmapFactory leaves after a failed
        // bounds decode, and any side at or above Int.MAX_VALUE / 8.
        return !(options.outWidth > 0 && options.outHeight > 0 && options.outWidth < Int.MAX_VALUE / 8 && options.outHeight < Int.MAX_VALUE / 8)
    }
}
