package com.samsung.android.gallery.watch.photoview

/**
 * Receives a notification when a long press occurs.
 */
interface OnLongPressListener {
    fun onLongPress()
}
