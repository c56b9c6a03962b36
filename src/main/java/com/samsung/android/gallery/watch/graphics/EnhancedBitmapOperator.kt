/*
 * Makes a resized, rotated and cropped copy of a source bitmap by drawing it through one matrix
 * onto a bitmap taken from BitmapPool. Callers record settings with resize, rotate and crop, then
 * call apply. rotate must come before crop, because crop maps its rect using the orientation held
 * at that moment. apply fills in any missing size or crop, create turns them into scale and
 * offsets, and getDx and getDy keep those offsets within set bounds.
 */
package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect

import com.samsung.android.gallery.support.utils.RectUtils

class EnhancedBitmapOperator(private val mSource: Bitmap) {

    private var mOrientation: Int = 0
    private var mCropRect: Rect? = null
    /**
     * -1 means the size is unset. apply overwrites these with the created bitmap's size, so a
     * later apply reuses them.
     */
    private var mTargetWidth = -1
    private var mTargetHeight = -1

    fun resize(width: Int, height: Int) {
        mTargetWidth = width
        mTargetHeight = height
    }

    fun rotate(orientation: Int) {
        mOrientation = orientation
    }

    fun crop(rect: Rect) {
        mCropRect = RectUtils.getRotatedRect(rect, mSource.width, mSource.height, mOrientation)
    }

    fun apply(): Bitmap {
        // With nothing set, the source itself is returned rather than a copy.
        if (isInvalidSize() && mCropRect == null && mOrientation == 0) {
            return mSource
        }
        val target = createBitmap()
        // With no size set, the target takes the crop size, or else the source size.
        if (isInvalidSize()) {
            mTargetWidth = target.width
            mTargetHeight = target.height
        }
        if (mCropRect == null) {
            mCropRect = RectUtils.createCenterCropRect(mSource.width, mSource.height, mTargetWidth, mTargetHeight)
        }
        val matrix = create(mSource, mCropRect!!, mOrientation, mTargetWidth, mTargetHeight)
        Canvas(target).drawBitmap(mSource, matrix, PAINT)
        return target
    }

    private fun isInvalidSize(): Boolean {
        return mTargetWidth == -1 || mTargetHeight == -1
    }

    private fun createBitmap(): Bitmap {
        var width = mTargetWidth
        var height = mTargetHeight
        if (height == -1 || width == -1) {
            if (mCropRect != null) {
                width = mCropRect!!.width()
                height = mCropRect!!.height()
            } else {
                width = mSource.width
                height = mSource.height
            }
        }
        return BitmapPool.get(width, height, getConfig(mSource))
    }

    private fun getConfig(bmp: Bitmap): Bitmap.Config {
        if (bmp.config != null) {
            return bmp.config!!
        }
        return Bitmap.Config.RGB_565
    }

    // Builds a matrix that scales, rotates and translates the source so the crop rect fills the target size.
    fun create(source: Bitmap, crop: Rect, orientation: Int, dstWidth: Int, dstHeight: Int): Matrix {
        // The shorter target side over the shorter crop side. For example, a 200x100 target with
        // an 800x400 crop gives 100 / 400 = 0.25.
        val srcRatio = Math.min(dstWidth, dstHeight).toFloat() / Math.min(crop.width(), crop.height())
        // At 90 or 270 degrees the source's width and height swap once drawn.
        val orgWidth = srcRatio * (if (orientation % 180 == 0) source.width else source.height).toFloat()
        val orgHeight = srcRatio * (if (orientation % 180 == 0) source.height else source.width).toFloat()
        val centerX = srcRatio * crop.centerX().toFloat()
        val centerY = srcRatio * crop.centerY().toFloat()
        val dx = getDx(orientation, orgWidth, dstWidth.toFloat(), centerX)
        val dy = getDy(orientation, orgHeight, dstHeight.toFloat(), centerY)
        return updateMatrix(srcRatio, srcRatio, dx, dy, orientation)
    }

    private fun getDx(orientation: Int, orgW: Float, dstW: Float, centerX: Float): Float {
        var maxX = orgW
        var minX = dstW
        val offset: Float
        when (orientation) {
            // Rotating 90 or 180 degrees about the origin places the scaled image from -orgW to 0
            // on x. Adding orgW puts the crop centre at dstW / 2, and the bounds dstW..orgW keep
            // the image spanning the target.
            90, 180 -> offset = dstW / 2 + orgW - centerX
            else -> {
                offset = dstW / 2 - centerX
                minX = -(orgW - dstW)
                maxX = 0.0f
            }
        }
        return checkRange(offset, maxX, minX)
    }

    private fun getDy(orientation: Int, orgH: Float, dstH: Float, centerY: Float): Float {
        var minY = dstH
        var maxY = orgH
        val offset: Float
        when (orientation) {
            // At 0 or 90 degrees the image keeps positive y. The offset then lies between -(orgH -
            // dstH) and 0, and the other angles mirror the x case.
            0, 90 -> {
                offset = dstH / 2 - centerY
                minY = -(orgH - dstH)
                maxY = 0.0f
            }
            else -> offset = dstH / 2 + orgH - centerY
        }
        return checkRange(offset, maxY, minY)
    }

    private fun checkRange(result: Float, max: Float, min: Float): Float {
        // If min exceeds max, min wins.
        return Math.max(Math.min(result, max), min)
    }

    companion object {
        private val PAINT = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

        private fun updateMatrix(scaleX: Float, scaleY: Float, dx: Float, dy: Float, orientation: Int): Matrix {
            val m = Matrix()
            // Scale first, then rotate about the origin, then translate. The offsets therefore
            // apply in the rotated, scaled space.
            m.setScale(scaleX, scaleY)
            m.postRotate(orientation.toFloat())
            m.postTranslate(dx, dy)
            return m
        }
    }
}
