package com.samsung.android.gallery.watch.photoview

/**
 * Receives fling notifications carrying a single boolean flag.
 */
interface OnFlingListener {
    fun onFling(flag : Boolean)
}
