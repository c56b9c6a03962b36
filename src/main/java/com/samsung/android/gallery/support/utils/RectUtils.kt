/*
 * Every function returns a new Rect except getCenterCropRect, which changes the one passed in.
 * Sizes that are zero or negative give null rather than throwing.
 */
package com.samsung.android.gallery.support.utils

import android.graphics.Rect
import android.graphics.RectF

/**
 * Crop geometry: ratio rects to pixel rects, centre crops and rotation of rects.
 */
object RectUtils {
    /**
     * Null, or a width or height that is not positive, gives false.
     */
    fun isValidRect(rect: RectF?) = rect != null && rect.width() > 0 && rect.height() > 0

    /** The ratio rect in pixels of a width x height bitmap, limited to the bitmap; null if nothing is left. */
    fun getSmartCropRectWithLimit(ratio: RectF, width: Int, height: Int): Rect? {
        // toInt truncates; for example ratio (0.1, 0.2, 0.5, 0.6) on 1000x500 gives (100, 100,
        // 500, 300).
        val rect = Rect((ratio.left * width).toInt(), (ratio.top * height).toInt(),
                (ratio.right * width).toInt(), (ratio.bottom * height).toInt())
        // intersect clips in place and returns false when the rect lies wholly outside the bitmap.
        return if (rect.intersect(0, 0, width, height) && !rect.isEmpty) rect else null
    }

    /** The largest rect of the destination's aspect, centred in the source; null for an empty size. */
    fun createCenterCropRect(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int): Rect? {
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return null
        }
        val width: Int
        val height: Int
        // Compares aspect ratios by multiplying across in Long, so large sizes do not overflow
        // Int. For example, 4000x3000 to 1x1 keeps height 3000 and width 3000, giving (500, 0,
        // 3500, 3000).
        if (srcWidth.toLong() * dstHeight > srcHeight.toLong() * dstWidth) {
            height = srcHeight
            width = (srcHeight.toLong() * dstWidth / dstHeight).toInt()
        } else {
            width = srcWidth
            height = (srcWidth.toLong() * dstHeight / dstWidth).toInt()
        }
        val left = (srcWidth - width) / 2
        val top = (srcHeight - height) / 2
        return Rect(left, top, left + width, top + height)
    }

    /** Shrinks the rect in place to the square centred in it. */
    fun getCenterCropRect(rect: Rect): Rect {
        // For example (0, 0, 100, 60) becomes (20, 0, 80, 60).
        val side = Math.min(rect.width(), rect.height())
        val left = rect.left + (rect.width() - side) / 2
        val top = rect.top + (rect.height() - side) / 2
        rect.set(left, top, left + side, top + side)
        return rect
    }

    /**
     * Maps a rect of a width x height image to the same area of the image turned clockwise by
     * orientation degrees (0, 90, 180 or 270).
     */
    fun getRotatedRect(rect: Rect, width: Int, height: Int, orientation: Int): Rect {
        // Normalises the angle first, so -90 acts as 270; any angle that is not a multiple of 90
        // gives an unchanged copy.
        return when ((orientation % 360 + 360) % 360) {
            // After a 90 turn the image is height wide; for example (10, 5, 30, 15) in 100x50
            // becomes (35, 10, 45, 30).
            90 -> Rect(height - rect.bottom, rect.left, height - rect.top, rect.right)
            180 -> Rect(width - rect.right, height - rect.bottom, width - rect.left, height - rect.top)
            270 -> Rect(rect.top, width - rect.right, rect.bottom, width - rect.left)
            else -> Rect(rect)
        }
    }
}
