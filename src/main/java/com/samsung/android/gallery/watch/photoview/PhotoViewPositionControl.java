/*
 * PhotoViewMotionControl and the view share one instance: gestures write the scale and position,
 * while drawing and tile code read them through the conversion methods. Until init(), and again
 * after reset(), the point-returning conversions give null and getX and getY read 0. The scale
 * should be set before converting from view to source, because those methods divide by it.
 */
package com.samsung.android.gallery.watch.photoview;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The current scale and the view position of the source's top-left corner. A view point v shows
 * the source point (v - position) / scale. The position is null until init().
 */
public class PhotoViewPositionControl {
    private float mScale;
    private PointF mPosition;
    private OnScaleChangeListener mOnScaleChangeListener;

    public interface OnScaleChangeListener {
        void onScaleChanged(float scale);
    }

    public float getScale() {
        return mScale;
    }

    /**
     * The listener hears every change of the value.
     */
    public void setScale(float scale) {
        // Compared before storing, so setting the same value again does not notify.
        boolean changed = mScale != scale;
        mScale = scale;
        if (changed && mOnScaleChangeListener != null) {
            mOnScaleChangeListener.onScaleChanged(scale);
        }
    }

    public OnScaleChangeListener getOnScaleChangeListener() {
        return mOnScaleChangeListener;
    }

    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        mOnScaleChangeListener = listener;
    }

    public PointF getPosition() {
        return mPosition;
    }

    /**
     * Null clears the position; any other point is copied into the held one.
     */
    public void setPosition(PointF position) {
        if (position == null) {
            mPosition = null;
        } else {
            setPosition(position.x, position.y);
        }
    }

    /**
     * The held PointF is reused, so a caller that kept getPosition() sees later moves.
     */
    public void setPosition(float x, float y) {
        if (mPosition == null) {
            mPosition = new PointF(x, y);
        } else {
            mPosition.set(x, y);
        }
    }

    public float getX() {
        return mPosition != null ? mPosition.x : 0f;
    }

    public float getY() {
        return mPosition != null ? mPosition.y : 0f;
    }

    public void init() {
        setPosition(0f, 0f);
    }

    public void reset() {
        // The scale is written directly here, so the listener does not hear the reset.
        mScale = 0f;
        mPosition = null;
    }

    public void offset(float dx, float dy) {
        if (mPosition != null) {
            // Does nothing until the position exists.
            mPosition.offset(dx, dy);
        }
    }

    public float sourceToViewX(float sx) {
        return sx * mScale + getX();
    }

    public float sourceToViewY(float sy) {
        return sy * mScale + getY();
    }

    public float viewToSourceX(float vx) {
        // With position 20 and scale 2, view x 100 gives source x 40.
        return (vx - getX()) / mScale;
    }

    public float viewToSourceY(float vy) {
        return (vy - getY()) / mScale;
    }

    public void sourceToViewRect(Rect src, Rect dst) {
        // The int casts truncate, so edges can be off by up to a pixel.
        dst.set((int) sourceToViewX(src.left), (int) sourceToViewY(src.top),
                (int) sourceToViewX(src.right), (int) sourceToViewY(src.bottom));
    }

    public PointF sourceToViewCoord(PointF source) {
        if (source == null || mPosition == null) {
            return null;
        }
        return new PointF(sourceToViewX(source.x), sourceToViewY(source.y));
    }

    public PointF viewToSourceCoord(float vx, float vy) {
        if (mPosition == null) {
            return null;
        }
        return new PointF(viewToSourceX(vx), viewToSourceY(vy));
    }

    /**
     * The part of the (oriented) source that the view shows, in source pixels.
     */
    public RectF getCropRectOnImage(int viewWidth, int viewHeight, int sourceWidth, int sourceHeight) {
        // Clamped to the source, so at fit scale with margins the rect is the whole image; for
        // example, position -100 and scale 2 give a left edge of 50.
        return new RectF(Math.max(0f, viewToSourceX(0f)), Math.max(0f, viewToSourceY(0f)),
                Math.min(sourceWidth, viewToSourceX(viewWidth)), Math.min(sourceHeight, viewToSourceY(viewHeight)));
    }

    /**
     * Where the source shows in the view at the given scale, cut to the view.
     */
    public Rect getCropRectOnView(float scale, int viewWidth, int viewHeight, int sourceWidth, int sourceHeight) {
        // Uses the current position but the given scale, clamped to the view's edges.
        return new Rect((int) Math.max(0f, getX()), (int) Math.max(0f, getY()),
                (int) Math.min(viewWidth, getX() + sourceWidth * scale), (int) Math.min(viewHeight, getY() + sourceHeight * scale));
    }
}
