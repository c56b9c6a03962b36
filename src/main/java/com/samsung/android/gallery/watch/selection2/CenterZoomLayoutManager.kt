/*
 * A horizontal list layout manager that rescales every attached child after each horizontal scroll
 * step and after each completed layout. Items near the middle of the list show at full size, and
 * items toward the edges shrink. The scale is written straight to each child's scaleX and scaleY,
 * and a vertical orientation leaves all scales untouched.
 */
package com.samsung.android.gallery.watch.selection2

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.min

class CenterZoomLayoutManager : LinearLayoutManager {
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) :
            super(context, orientation, reverseLayout)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // Scroll first so the decorated edges read by updateLayout already reflect the new offset.
        val consumed: Int = super.scrollHorizontallyBy(dx, recycler, state)
        updateLayout()
        return consumed
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        updateLayout()
    }

    // Shrinks each child the farther its center is from the horizontal center of the list
    private fun updateLayout() {
        if (orientation == HORIZONTAL) {
            val centerX: Float = width / 2.0f
            val maxDistToCenter: Float = centerX * .9f
            for (i in 0 until childCount) {
                val childView: View? = getChildAt(i)
                childView?.let {
                    val childCenterX: Float = (getDecoratedRight(it) + getDecoratedLeft(it)) / 2.0f
                    val distToCenter: Float = abs(centerX - childCenterX)
                    val offset: Float = min(maxDistToCenter, distToCenter)
                    // Scale runs linearly from 1 at the center down to 0.643 at 90% of the
                    // half-width and beyond. For example, width 400 gives centerX 200 and max 180;
                    // a child centered at 110 is 90 away, so scale = 1 - 0.357 * 0.5 ≈ 0.82.
                    val scale = -.357f * offset / maxDistToCenter + 1
                    it.scaleX = scale
                    it.scaleY = scale
                }
            }
        }
    }
}
