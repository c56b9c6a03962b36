package com.samsung.android.gallery.watch.photoview

/**
 * Receives exit gesture notifications with direction and origin flags.
 */
interface OnViewerExitGestureListener {
    fun onExitGesture(leftOrRight : Boolean, fromView : Boolean)
}
