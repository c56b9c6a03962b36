/*
 * Gives each child of a three-column RecyclerView its own offsets, so the middle column sits at a
 * different height from the two outer columns. The four pixel sizes are read once from dimension
 * resources in the constructor, and getItemOffsets picks one case from the child's layout position
 * and the adapter's item count.
 */
package com.samsung.android.gallery.watch.listview

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.watch.R

class PicturesItemDecorator : RecyclerView.ItemDecoration {
    private val cornerItemsTopBottomOffset: Int
    private val marginBetweenItems: Int
    private val topCenterItemTopOffset: Int
    private val overlapValue: Int

    constructor(context: Context?) {
        cornerItemsTopBottomOffset = context!!.resources.getDimensionPixelSize(R.dimen.pictures_recycler_view_corner_item_top_or_bottom_margin)
        marginBetweenItems = context.resources.getDimensionPixelSize(R.dimen.pictures_recycler_view_center_offset_margin)
        topCenterItemTopOffset = context.resources.getDimensionPixelSize(R.dimen.pictures_recycler_view_top_center_item_top_margin)
        overlapValue = context.resources.getDimensionPixelSize(R.dimen.pictures_recycler_view_overlap_value)
    }

    /**
     * RecyclerView passes outRect zeroed, so left always ends as -overlapValue. Cases: position 1
     * gets the center top offset; 0 and 2 get the corner top offset; later middle-column positions
     * (4, 7, ...) get top = topCenter - corner + margin. First-column positions above 5 in the
     * last three items get a bottom offset, e.g. position 9 of 11, since 11 - 9 = 2 ≤ 3. All other
     * positions keep top = margin.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val viewPosition = parent.getChildLayoutPosition(view)
        val span = 3
        val firstElement = 0
        val secondElement = 1
        val thirdElement = 2
        // Throws if the RecyclerView has no adapter attached.
        val totalItemCount = parent.adapter!!.itemCount
        val defaultTopOffset = marginBetweenItems
        outRect.top = defaultTopOffset
        outRect.left -= overlapValue
        // Items are laid out in rows of three; the middle column is shifted vertically
        if (viewPosition == secondElement) {
            outRect.top = topCenterItemTopOffset
            outRect.bottom = cornerItemsTopBottomOffset - topCenterItemTopOffset
        } else if (viewPosition == firstElement || viewPosition == thirdElement) {
            outRect.top = cornerItemsTopBottomOffset
        } else if (viewPosition > span && viewPosition % span == secondElement) {
            outRect.top = topCenterItemTopOffset - cornerItemsTopBottomOffset + defaultTopOffset
            outRect.bottom = cornerItemsTopBottomOffset - topCenterItemTopOffset
        } else if (viewPosition > 5 && viewPosition % span == firstElement && totalItemCount - viewPosition <= span) {
            outRect.bottom = cornerItemsTopBottomOffset
        }
    }
}
