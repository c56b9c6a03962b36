/*
 * Chains rotate and resize-and-crop steps on an EnhancedBitmapOperator wrapping the given bitmap;
 * build() applies them and returns the result, which also replaces the stored bitmap.
 */
package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.Rect

class BitmapBuilder(bitmap: Bitmap) {

    private var mBitmap: Bitmap? = bitmap
    private var mBitmapOperator: EnhancedBitmapOperator? = EnhancedBitmapOperator(bitmap)

    fun rotate(degrees: Int): BitmapBuilder {
        mBitmapOperator!!.rotate(degrees)
        return this
    }

    private fun resizeAndCrop(resizeWidth: Int, resizeHeight: Int, cropRect: Rect): BitmapBuilder {
        mBitmapOperator!!.resize(resizeWidth, resizeHeight)
        mBitmapOperator!!.crop(cropRect)
        return this
    }

    /**
     * Resizes to a square whose side is resize, then crops.
     */
    fun resizeAndCrop(resize: Int, cropRect: Rect): BitmapBuilder {
        return resizeAndCrop(resize, resize, cropRect)
    }

    fun build(): Bitmap? {
        mBitmap = mBitmapOperator!!.apply()
        return mBitmap
    }

}
