/*
 * Draws overscroll glows along a view's edges using platform EdgeEffect objects. A caller triggers
 * a side glow with ensureLeftGlow or ensureRightGlow, calls drawEdges from its draw pass, and
 * later calls a finish method to stop and discard the effects. drawEdges keeps requesting
 * animation frames while any glow still has something to draw.
 */
package com.samsung.android.gallery.watch.photoview

import android.graphics.Canvas
import android.view.View
import android.widget.EdgeEffect
import androidx.core.view.ViewCompat

class ViewEdges {

    private var mLeftEdge: EdgeEffect? = null
    private var mRightEdge: EdgeEffect? = null

    private var mTopEdge: EdgeEffect? = null
    private var mBottomEdge: EdgeEffect? = null

    fun ensureLeftGlow(view: View) {
        if (mLeftEdge == null) {
            mLeftEdge = EdgeEffect(view.context)
            // Height and width are passed swapped because the side glows are drawn on a canvas
            // rotated by 90 or 270 degrees, so the effect's width runs along the view's height.
            mLeftEdge!!.setSize(view.height, view.width)
        }
        // Every call pulls with the full amount 1.0, whether the effect is new or already existed.
        mLeftEdge!!.onPull(1.0f)
    }

    fun ensureRightGlow(view: View) {
        if (mRightEdge == null) {
            mRightEdge = EdgeEffect(view.context)
            mRightEdge!!.setSize(view.height, view.width)
        }
        mRightEdge!!.onPull(1.0f)
    }

    fun finishHorizontalEdges() {
        mLeftEdge?.apply {
            finish()
            onRelease()
            // Clearing the field makes the next ensure call build a new effect sized to the view's
            // current dimensions.
            mLeftEdge = null
        }
        mRightEdge?.apply {
            finish()
            onRelease()
            mRightEdge = null
        }
    }

    fun finishVerticalEdges() {
        mTopEdge?.apply {
            finish()
            onRelease()
            mTopEdge = null
        }
        mBottomEdge?.apply {
            finish()
            onRelease()
            mBottomEdge = null
        }
    }

    fun drawEdges(view: View, canvas: Canvas) {
        val drawLeft = drawLeftEdge(view, canvas)
        val drawRight = drawRightEdge(view, canvas)
        val drawTop = drawTopEdge(view, canvas)
        val drawBottom = drawBottomEdge(view, canvas)

        // A new frame is requested only while some edge's draw returned true; once every glow has
        // finished, redrawing stops.
        if (drawLeft || drawRight || drawTop || drawBottom) {
            ViewCompat.postInvalidateOnAnimation(view)
        }
    }

    private fun drawLeftEdge(container: View, canvas: Canvas): Boolean {
        return drawEdgeInternal(mLeftEdge, canvas, -container.height.toFloat(), 0f, 270f)
    }

    private fun drawRightEdge(container: View, canvas: Canvas): Boolean {
        return drawEdgeInternal(mRightEdge, canvas, 0f, -container.width.toFloat(), 90f)
    }

    private fun drawTopEdge(container: View, canvas: Canvas): Boolean {
        return drawEdgeInternal(mTopEdge, canvas, 0f, 0f, 0f)
    }

    private fun drawBottomEdge(container: View, canvas: Canvas): Boolean {
        return drawEdgeInternal(mBottomEdge, canvas, -container.width.toFloat(), -container.height.toFloat(), 180f)
    }

    private fun drawEdgeInternal(edge: EdgeEffect?, canvas: Canvas, dx: Float, dy: Float, degrees: Float): Boolean {
        edge?.run {
            if (!isFinished) {
                // The save and restoreToCount pair keeps each edge's rotation and translation from
                // affecting the other edges or the view's own drawing.
                val restoreCount = canvas.save()
                canvas.rotate(degrees)
                canvas.translate(dx, dy)
                val result = draw(canvas)
                canvas.restoreToCount(restoreCount)
                return result
            }
        }
        // A null or finished edge draws nothing and returns false, so it never keeps invalidation
        // going.
        return false
    }
}
