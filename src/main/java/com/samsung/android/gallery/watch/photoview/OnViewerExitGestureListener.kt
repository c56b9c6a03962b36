package com.samsung.android.gallery.watch.photoview

/**
 * Receives exit gesture notifications, telling whether more than one pointer made the gesture
 * and whether it was a swipe.
 */
interface OnViewerExitGestureListener {
    fun onExitGesture(multiPointer : Boolean, exitSwipe : Boolean)
}
