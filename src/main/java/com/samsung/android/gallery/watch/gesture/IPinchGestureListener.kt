/*
 * Pinch callbacks: a can-pinch check, a begin at a pivot, scale steps, then an end.
 */
package com.samsung.android.gallery.watch.gesture

interface IPinchGestureListener {
    fun canPinch(checkTreeObserver: Boolean): Boolean
    fun onScaleBegin(pivot: FloatArray): Boolean
    fun onScale(scale: Float)
    fun onScaleEnd()
}
