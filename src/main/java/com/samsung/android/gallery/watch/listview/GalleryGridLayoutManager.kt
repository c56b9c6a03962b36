package com.samsung.android.gallery.watch.listview

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Grid layout that reports a vertical scroll it could not fully consume as an overscroll.
 */
class GalleryGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {
    private var mOverScrollListener: OverScrollDetector.OverScrollListener? = null

    fun setOverScrollListener(listener: OverScrollDetector.OverScrollListener?) {
        mOverScrollListener = listener
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val consumed = super.scrollVerticallyBy(dy, recycler, state)
        if (consumed != dy) {
            if (dy < 0) {
                mOverScrollListener?.onTopOverScroll(findFirstVisibleItemPosition())
            } else {
                mOverScrollListener?.onBottomOverScroll(findLastVisibleItemPosition())
            }
        }
        return consumed
    }
}
