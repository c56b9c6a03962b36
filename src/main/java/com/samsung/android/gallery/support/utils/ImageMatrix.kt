/*
 * Builds an image matrix that rotates a drawable about its centre, scales it evenly to cover or
 * fit the view's padded content area, and centres it there.
 */
package com.samsung.android.gallery.support.utils

import android.graphics.Matrix
import android.widget.ImageView

object ImageMatrix {
    /**
     * A matrix that turns the view's drawable clockwise by orientation degrees and then centre-crops
     * it into the view (or fits it inside with centerCrop false). Fills reuse when it is given.
     */
    fun create(reuse: Matrix?, view: ImageView, orientation: Int, centerCrop: Boolean): Matrix {
        val matrix = reuse ?: Matrix()
        matrix.reset()
        val drawable = view.drawable ?: return matrix
        val dw = drawable.intrinsicWidth.toFloat()
        val dh = drawable.intrinsicHeight.toFloat()
        val vw = (view.width - view.paddingLeft - view.paddingRight).toFloat()
        val vh = (view.height - view.paddingTop - view.paddingBottom).toFloat()
        // A missing drawable or an empty size leaves the reset identity matrix.
        if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0) {
            return matrix
        }
        // A 90 or 270 turn swaps the drawable's sides for scaling. For example, 400x300 at 90 in a
        // 300x300 view gives sx 1 and sy 0.75, so a crop scales by 1 and cuts 50 px at the top and
        // bottom.
        val turned = orientation % 180 != 0
        val sx = vw / (if (turned) dh else dw)
        val sy = vh / (if (turned) dw else dh)
        val scale = if (centerCrop) Math.max(sx, sy) else Math.min(sx, sy)
        // The post calls apply in this order: centre on the origin, rotate, scale, then move to
        // the view centre.
        matrix.postTranslate(-dw / 2, -dh / 2)
        matrix.postRotate(orientation.toFloat())
        matrix.postScale(scale, scale)
        matrix.postTranslate(vw / 2, vh / 2)
        return matrix
    }
}
