/*
 * Adapts the platform BitmapRegionDecoder to RegionDecodable and allows the decoder to be null.
 * With no decoder, region decodes return null. Width and height read 0 when the decoder is absent
 * or recycled. The factories build a decoder from a file path or a byte range, log an IOException
 * and return null instead of throwing.
 */
package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import com.samsung.android.gallery.support.utils.Log
import java.io.IOException

internal class NativeRegionDecoder private constructor(private val mDecoder: BitmapRegionDecoder?) : RegionDecodable {
    override fun decodeRegion(rect: Rect?, options: BitmapFactory.Options?): Bitmap? {
        return mDecoder?.decodeRegion(rect, options)
    }

    /**
     * A recycled decoder reports 0 instead of being asked for its size.
     */
    override val width: Int
        get() = if (mDecoder == null || mDecoder.isRecycled) 0 else mDecoder.width
    override val height: Int
        get() = if (mDecoder == null || mDecoder.isRecycled) 0 else mDecoder.height
    override val isRecycled: Boolean
        get() = mDecoder == null || mDecoder.isRecycled

    override fun recycle() {
        mDecoder?.recycle()
    }

    companion object {
        fun newInstance(path: String, isShareable: Boolean): NativeRegionDecoder? {
            return try {
                val decoder = BitmapRegionDecoder.newInstance(path, isShareable)
                // If the platform returns no decoder, null is returned and no wrapper is built.
                decoder?.let { NativeRegionDecoder(it) }
            } catch (e: IOException) {
                Log.e("NativeRegionDecoder", "newInstance(String) failed. e=" + e.message)
                null
            }
        }

        fun newInstance(data: ByteArray?, offset: Int, length: Int, isShareable: Boolean): NativeRegionDecoder? {
            // Null data returns null without trying to build a decoder, so no IOException is
            // logged.
            data ?: return null
            return try {
                val decoder = BitmapRegionDecoder.newInstance(data, offset, length, isShareable)
                decoder?.let { NativeRegionDecoder(it) }
            } catch (e: IOException) {
                Log.e("NativeRegionDecoder", "newInstance(ByteArray) failed. e=" + e.message)
                null
            }
        }
    }
}
