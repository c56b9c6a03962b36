/*
 * Shape helper for image views: setViewShape rebuilds the view's current shape model with new
 * corners and keeps its other settings.
 */
package com.samsung.android.gallery.watch.utils

import android.view.View
import com.google.android.material.imageview.ShapeableImageView

object ViewUtils {
    /**
     * Gives a ShapeableImageView the corner family shape and corner size radius on every corner;
     * other views are left alone.
     */
    fun setViewShape(view: View?, shape: Int, radius: Float) {
        if (view is ShapeableImageView) {
            view.shapeAppearanceModel = view.shapeAppearanceModel.toBuilder().setAllCorners(shape, radius).build()
        }
    }
}
