package com.samsung.android.gallery.watch.listview

/**
 * Tells a listener when a scroll runs past the top or the bottom of the list.
 */
class OverScrollDetector {
    interface OverScrollListener {
        fun onTopOverScroll(position: Int)
        fun onBottomOverScroll(position: Int)
    }
}
