/*
 * Holds two paints, made on first use, and a text-line counter that the debug draw calls share
 * within one frame. createPaints must run before anything shows, because every draw call does
 * nothing while the paints are null. init resets the counter, so each frame's text starts again at
 * the top. The crop, anim-centre and vCenter calls recolour the shared line paint and leave it
 * that way. resetDebugLinePaint turns it back to green for tile outlines.
 */
package com.samsung.android.gallery.watch.photoview

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF

/**
 * Draws PhotoView's decoding state over the image: tile outlines and sample sizes, scale and
 * position, the crop rect and the animation centres.
 */
class DebugDecodingInfo {
    private var mTextPaint: Paint? = null
    private var mLinePaint: Paint? = null
    /**
     * Only setCropEnabled changes this, and only to true, so once set it gates drawDebugCropText
     * for the rest of the object's life.
     */
    private var mCrop = false
    /**
     * Counts the lines drawn since init; drawDebug puts line n at y = 60 + 20n, so the first line
     * after init lands at y 80.
     */
    private var mTextLine = 0

    fun setCropEnabled() {
        mCrop = true
    }

    fun init() {
        mTextLine = 0
    }

    fun createPaints() {
        // The paints are made only once, so later calls keep the existing paints and whatever
        // colour the line paint has at that moment.
        if (mTextPaint == null) {
            mTextPaint = Paint().apply { color = Color.YELLOW; textSize = 18f; isAntiAlias = true }
            mLinePaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 1f }
            resetDebugLinePaint()
        }
    }

    fun resetDebugLinePaint() {
        mLinePaint?.color = Color.GREEN
    }

    fun drawDebugLine(canvas: Canvas, rect: Rect) {
        mLinePaint?.let { canvas.drawRect(rect, it) }
    }

    fun drawLoading(canvas: Canvas, x: Float, y: Float) {
        // Offset 4 px right and 20 px down from the given corner, so the 18 px text sits inside
        // that corner.
        mTextPaint?.let { canvas.drawText("LOADING", x + 4, y + 20, it) }
    }

    fun drawISS(canvas: Canvas, sampleSize: Int, sRect: Rect, vRect: Rect) {
        // The label sits at the tile's bottom-left corner in view space and shows the sample size
        // and the tile's source top-left.
        mTextPaint?.let { canvas.drawText("ISS $sampleSize ${sRect.left},${sRect.top}", vRect.left + 4f, vRect.bottom - 4f, it) }
    }

    fun drawDebugText(canvas: Canvas, scale: Float, minScale: Float, maxScale: Float, position: PointF, center: PointF, orientation: Int) {
        drawDebug(canvas, String.format("Scale %.3f (%.3f-%.2f) @%d", scale, minScale, maxScale, orientation))
        drawDebug(canvas, String.format("Trans %.1f,%.1f Center %.1f,%.1f", position.x, position.y, center.x, center.y))
    }

    fun drawDebug(canvas: Canvas, text: String) {
        // The counter goes up before drawing, so no line is ever drawn at the bare 60 px offset.
        mTextLine++
        mTextPaint?.let { canvas.drawText(text, 40f, 60f + mTextLine * 20f, it) }
    }

    fun drawDebugCropText(canvas: Canvas, cropOnImage: RectF, cropOnView: Rect, width: Int, height: Int, orientation: Int) {
        if (mCrop) {
            drawDebug(canvas, "Crop $cropOnImage of ${width}x$height@$orientation")
            // The line paint stays red after this until resetDebugLinePaint is called.
            mLinePaint?.let { it.color = Color.RED; canvas.drawRect(cropOnView, it) }
        }
    }

    fun drawAnimCenterCircle(canvas: Canvas, center: PointF, start: PointF, end: PointF, viewWidth: Int, viewHeight: Int) {
        mLinePaint?.let {
            it.color = Color.CYAN
            canvas.drawCircle(center.x, center.y, 10f, it)
            canvas.drawLine(start.x, start.y, end.x, end.y, it)
            canvas.drawLine(viewWidth / 2f, 0f, viewWidth / 2f, viewHeight.toFloat(), it)
        }
    }

    fun drawVCenterCircle(canvas: Canvas, vCenter: PointF) {
        mLinePaint?.let {
            it.color = Color.MAGENTA
            canvas.drawCircle(vCenter.x, vCenter.y, 20f, it)
        }
    }
}
