/*
 * Decodes images from byte arrays or file paths into bitmaps on a background thread, wrapping each
 * decode in a trace section and passing the result through BitmapUtils.resizeForMaxBitmapSize.
 * decodeByteArray runs a bounds-only pass first when the options hold no width yet, then decodes
 * pixels. decodeFile either fills only the bounds and returns null, or decodes either from a
 * shared pooled buffer or directly from the path. Before the pixel decode, every path calls
 * BitmapUtils.applyBitmapPool on the options. A failed decode is logged and gives null.
 */
package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.samsung.android.gallery.support.trace.Trace
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.support.utils.SharedByteBufferPool
import com.samsung.android.gallery.support.utils.ThreadUtil
import java.io.File
import java.io.IOException
import kotlin.io.use

object ImageDecoder {
    @JvmStatic
    fun decodeByteArray(data: ByteArray, offset: Int, length: Int, options: BitmapOptions): Bitmap? {
        ThreadUtil.assertBgThread("ImageDecoder should run on background thread")
        var bitmap: Bitmap? = null
        try {
            Trace.beginSection("decodeByteArray")
            // A bounds-only request decodes nothing here, so bitmap stays null and null is passed
            // to the resize.
            if (!options.inJustDecodeBounds) {
                // An outWidth of zero or less means the size is unknown, so a bounds pass at
                // sample size 1 fills it before setDecodable is called.
                if (options.outWidth <= 0) {
                    options.inSampleSize = 1
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeByteArray(data, offset, length, options)
                    options.setDecodable()
                }
                BitmapUtils.applyBitmapPool(options)
                // Any exception in the pixel decode is printed and leaves bitmap null.
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, offset, length, options)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return BitmapUtils.resizeForMaxBitmapSize(bitmap)
        } finally {
            Trace.endSection()
        }
    }

    @JvmStatic
    fun decodeFile(path: String?, options: BitmapOptions, resizeIfNeeded: Boolean = true): Bitmap? {
        // Bounds-only requests skip the thread check and tracing and always return null, and the
        // dimensions are written into options.
        if (options.inJustDecodeBounds) {
            BitmapFactory.decodeFile(path, options);
            return null
        }

        ThreadUtil.assertBgThread("ImageDecoder should run on background thread")
        var decodedBitmap: Bitmap? = null
        try {
            Trace.beginSection("decodeFile")
            BitmapUtils.applyBitmapPool(options)
            // inPreferredJavaHeap chooses reading the file into a Java byte buffer over decoding
            // straight from the path.
            decodedBitmap = if (options.inPreferredJavaHeap) {
                decodeFileWithBuffer(path, options)
            } else {
                decodeFileInternal(path, options)
            }
            decodedBitmap = if (decodedBitmap == null) {
                Log.e(TAG, "fail to decode file. " + Logger.getEncodedString(path))
                null
            } else {
                BitmapUtils.resizeForMaxBitmapSize(decodedBitmap, resizeIfNeeded)
            }
        } catch (e: IOException) {
            Log.e(TAG, "decodeFile failed. " + Logger.getEncodedString(path) + " e=" + e.message)
            return null
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "decodeFile failed. " + Logger.getEncodedString(path) + " e=" + e.message)
            return null
        } catch (e: NullPointerException) {
            Log.e(TAG, "decodeFile failed. " + Logger.getEncodedString(path) + " e=" + e.message)
            return null
        } finally {
            Trace.endSection()
        }
        return decodedBitmap
    }

    // Reads small files into a pooled buffer; falls back to decoding from the path on any failure
    private fun decodeFileWithBuffer(path: String?, options: BitmapOptions): Bitmap? {
        return try {
            val file = File(path)
            val filesize = file.length()
            // Files over 5242880 bytes decode from the path, which also keeps sizeBytes within the
            // pool's size and within Int range.
            if (filesize > 5242880) {
                return decodeFileInternal(path, options)
            }
            val sizeBytes = filesize.toInt()
            // The pooled buffer may be longer than the file, so the decode below reads only the
            // first sizeBytes bytes.
            val buffer = file.inputStream().use { inputStream ->
                sBufferPool.getByteBuffer(sizeBytes).also {
                    inputStream.read(it, 0, sizeBytes)
                }
            }
            // decodeFile has already applied the pool, so it is applied again only if no inBitmap
            // was set.
            if (options.inBitmap == null) {
                BitmapUtils.applyBitmapPool(options);
            }
            BitmapFactory.decodeByteArray(buffer, 0, sizeBytes, options)
        } catch (e: OutOfMemoryError) {
            decodeFileInternal(path, options)
        } catch (e: Exception) {
            decodeFileInternal(path, options)
        }
    }

    private fun decodeFileInternal(path: String?, options: BitmapOptions): Bitmap? {
        if (options.inBitmap == null) {
            BitmapUtils.applyBitmapPool(options);
        }
        return BitmapFactory.decodeFile(path, options)
    }

    private const val TAG = "ImageDecoder"
    /**
     * The buffer pool is shared by all calls and sized to the same 5242880-byte limit used in
     * decodeFileWithBuffer.
     */
    private val sBufferPool = SharedByteBufferPool(5242880)
}
