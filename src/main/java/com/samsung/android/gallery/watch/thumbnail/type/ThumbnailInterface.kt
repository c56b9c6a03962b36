/*
 * Describes a thumbnailable file item with its cache keys and its size and orientation setters.
 * Its crop rectangles return null unless an implementer overrides them.
 */
package com.samsung.android.gallery.watch.thumbnail.type

import android.graphics.RectF
import com.samsung.android.gallery.watch.abstraction.FileItemInterface

interface ThumbnailInterface : FileItemInterface {
    val thumbCacheKey: String
    val diskCacheKey: String

    val isVerticalBigPanorama: Boolean

    fun setOrientation(orientation: Int)
    fun setSize(width: Int, height: Int)

    fun getCropRectRatio(): RectF? {
        return null
    }

    fun getRawCropRectRatio(): RectF? {
        return null
    }
}
