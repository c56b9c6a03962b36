package com.samsung.android.gallery.watch.photoview

/**
 * Receives matrix change notifications, telling whether the view is animating.
 */
interface OnMatrixChangeListener {
    fun onMatrixChanged(isAnimating : Boolean)
}
