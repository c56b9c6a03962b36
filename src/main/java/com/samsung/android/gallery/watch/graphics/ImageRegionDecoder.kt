/*
 * Wraps the region decoder built by NativeRegionDecoder from a path or a byte range. If that
 * construction failed, the wrapped value is null: decodeRegion, width and height then throw
 * IllegalStateException, isRecycled reports true and recycle does nothing.
 */
package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect

class ImageRegionDecoder private constructor(private val mRegionDecodable: RegionDecodable?) {
    fun decodeRegion(rect: Rect?, options: BitmapFactory.Options?): Bitmap? {
        return (mRegionDecodable ?: throw IllegalStateException()).decodeRegion(rect, options)
    }

    val width: Int
        get() = mRegionDecodable?.width ?: throw IllegalStateException()
    val height: Int
        get() = mRegionDecodable?.height ?: throw IllegalStateException()
    /**
     * A missing decoder counts as recycled, so callers can test this before asking for the size.
     */
    val isRecycled: Boolean
        get() = mRegionDecodable == null || mRegionDecodable.isRecycled

    fun recycle() {
        mRegionDecodable?.recycle()
    }

    companion object {
        fun newInstance(pathName: String, isShareable: Boolean, viewer: String?): ImageRegionDecoder {
            return ImageRegionDecoder(NativeRegionDecoder.newInstance(pathName, isShareable))
        }

        fun newInstance(data: ByteArray?, offset: Int, length: Int, isShareable: Boolean, viewer: String?): ImageRegionDecoder {
            return ImageRegionDecoder(NativeRegionDecoder.newInstance(data, offset, length, isShareable))
        }
    }
}
