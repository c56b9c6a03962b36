package com.samsung.android.gallery.watch.listview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The list of the list screens: column counts per depth, scroll state and thumbnail state.
 */
class GalleryListView(context: Context, attrs: AttributeSet?) : GalleryRecyclerView(context, attrs) {
    private var mColumnCounts = intArrayOf(1)
    private var mDepth = 0

    fun setColumnCount(columnCounts: IntArray) {
        mColumnCounts = columnCounts
    }

    val columnCount: Int
        get() = mColumnCounts[mDepth]

    fun setStartDepth(depth: Int) {
        mDepth = depth
    }

    val isScrollIdle: Boolean
        get() = scrollState == SCROLL_STATE_IDLE

    val itemCount: Int
        get() = adapter?.itemCount ?: 0

    fun hideScroller() {}

    fun initializeScroll() {
        scrollToPosition(0)
    }

    /**
     * True once every shown holder that needs a thumbnail has an image bound.
     */
    fun isThumbLoaded(): Boolean {
        for (i in 0 until childCount) {
            val holder = getChildViewHolder(getChildAt(i)) as? ListViewHolder ?: continue
            if (holder.requireThumbnail() && holder.getImage()?.drawable == null) {
                return false
            }
        }
        return true
    }

    fun scrollToPositionWithOffset(position: Int, offset: Int) {
        (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, offset)
    }

    fun destroy() {
        setEmptyViewStateListener(null)
        setEmptyViewClickListener(null)
        setEmptyView(null)
        clearOnScrollListeners()
    }
}
