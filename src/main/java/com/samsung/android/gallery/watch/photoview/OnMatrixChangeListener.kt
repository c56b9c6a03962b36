package com.samsung.android.gallery.watch.photoview

/**
 * Receives matrix change notifications carrying a single boolean value.
 */
interface OnMatrixChangeListener {
    fun OnMatrixChanged(rect : Boolean)
}
