package com.samsung.android.gallery.watch.photoview

/**
 * Receives fling notifications, telling whether the fling is more horizontal than vertical.
 */
interface OnFlingListener {
    fun onFling(isHorizontal : Boolean)
}
