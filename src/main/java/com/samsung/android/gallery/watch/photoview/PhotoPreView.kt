/*
 * setBasicInfo and onSizeChanged both rebuild the image matrix, so it follows the thumbnail and
 * the view size in either order. updateMatrix does nothing until both a drawable and a non-zero
 * view size exist.
 */
package com.samsung.android.gallery.watch.photoview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import com.google.android.material.imageview.ShapeableImageView
import kotlin.math.min

/**
 * The stand-in a shared transition moves: a thumbnail turned by its orientation and fitted in the
 * middle, as a PhotoView shows the image at fit scale.
 */
class PhotoPreView(context: Context, attrs: AttributeSet?) : ShapeableImageView(context, attrs) {
    private var mOrientation = 0

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setBasicInfo(bitmap: Bitmap, orientation: Int) {
        mOrientation = orientation
        setImageBitmap(bitmap)
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private fun updateMatrix() {
        val drawable = drawable ?: return
        // At 90 or 270 degrees the displayed box is the bitmap with its sides swapped.
        val rotated = mOrientation == 90 || mOrientation == 270
        val bw = drawable.intrinsicWidth.toFloat()
        val bh = drawable.intrinsicHeight.toFloat()
        val w = if (rotated) bh else bw
        val h = if (rotated) bw else bh
        if (w <= 0 || h <= 0 || width <= 0 || height <= 0) {
            return
        }
        val scale = min(width / w, height / h)
        // Four steps: rotate about the bitmap centre, shift the turned box to 0,0, scale it to
        // fit, then centre it. For example, a 100x50 bitmap at 90 becomes 50x100; the shift is
        // -25,25; in a 200x200 view the scale is 2, leaving 50 px each side.
        imageMatrix = Matrix().apply {
            postRotate(mOrientation.toFloat(), bw / 2, bh / 2)
            postTranslate((w - bw) / 2, (h - bh) / 2)
            postScale(scale, scale)
            postTranslate((width - w * scale) / 2, (height - h * scale) / 2)
        }
    }
}
