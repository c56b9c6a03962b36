/*
 * The start time is read when the object is built, so the animation runs from its construction.
 * Each call to getEaseScale, getEaseFocusX or getEaseFocusY reads the clock at that moment, capped
 * at the duration. Once finished, they return the targets exactly, and all three share one
 * progress value at any instant.
 */
package com.samsung.android.gallery.watch.photoview;

import android.graphics.PointF;
import android.os.SystemClock;

/**
 * An eased move from one scale to another. On each frame the source point targetSCenter is put at
 * the eased focus, which runs from its view point at the start to where it rests at the end.
 */
public class ScaleAnimation {
    public static final int ORIGIN_DOUBLE_TAP = 1;
    public static final int ORIGIN_ZOOM = 2;
    public static final int ORIGIN_FLING = 3;

    private final float mStartScale;
    private final float mTargetScale;
    private final PointF mTargetSCenter;
    private final PointF mVFocusStart;
    private final PointF mVFocusEnd;
    private final long mDuration;
    /**
     * Uptime stops during deep sleep, so time asleep does not count toward the duration.
     */
    private final long mStartTime = SystemClock.uptimeMillis();
    private final int mOrigin;

    public ScaleAnimation(float startScale, float targetScale, PointF targetSCenter, PointF vFocusStart,
            PointF vFocusEnd, long duration, int origin) {
        mStartScale = startScale;
        mTargetScale = targetScale;
        mTargetSCenter = targetSCenter;
        mVFocusStart = vFocusStart;
        mVFocusEnd = vFocusEnd;
        mDuration = duration;
        mOrigin = origin;
    }

    public PointF getStartPointOfView() {
        return mVFocusStart;
    }

    public PointF getTargetSCenter() {
        return mTargetSCenter;
    }

    public float getTargetScale() {
        return mTargetScale;
    }

    public int getOrigin() {
        return mOrigin;
    }

    public boolean isFixedScale() {
        // True for a fling, which moves the image without changing its scale.
        return mStartScale == mTargetScale;
    }

    public boolean isFinished() {
        return elapsed() >= mDuration;
    }

    public float getEaseScale() {
        return ease(mStartScale, mTargetScale);
    }

    public float getEaseFocusX() {
        return ease(mVFocusStart.x, mVFocusEnd.x);
    }

    public float getEaseFocusY() {
        return ease(mVFocusStart.y, mVFocusEnd.y);
    }

    private long elapsed() {
        // Capped, so progress never passes 1.
        return Math.min(SystemClock.uptimeMillis() - mStartTime, mDuration);
    }

    /**
     * Quadratic ease-out.
     */
    private float ease(float from, float to) {
        // A zero duration jumps straight to the end. Otherwise t runs from 0 to 1, and t * (2 - t)
        // at t 0.5 gives 0.75 of the way.
        float t = mDuration > 0 ? (float) elapsed() / mDuration : 1f;
        return from + (to - from) * t * (2f - t);
    }
}
