/*
 * onTouch feeds every event first to a scale detector and then to a gesture detector. Their
 * listeners either move the shared PhotoViewPositionControl directly or set up a ScaleAnimation
 * that the view steps through when it draws. setGestureDetector must be called before any touch is
 * handled, and nothing is handled until both the view and the SourceInfo report ready. After each
 * direct pan or pinch step, the view is clamped with fitToBounds, asked for tiles and invalidated.
 * On lift or cancel, the edges are finished and tiles are refreshed with true. The current
 * animation, the pinch start focus and the most fingers seen are kept for the view to read back.
 */
package com.samsung.android.gallery.watch.photoview;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

/**
 * Touch handling of a PhotoView: pan and fling while zoomed, pinch zoom around the fingers, double
 * tap to zoom in and back to fit, long press. While the image is zoomed or pinched, the parent
 * (the viewer's pager) may not take the touch, unless a pan is stopped by the image's side.
 */
public class PhotoViewMotionControl implements View.OnTouchListener {
    private static final long ANIMATION_DURATION = 300;
    /**
     * Minimum fling speed in dp per second, turned into pixels by mDensity; at density 2 a fling
     * has to pass 800 px/s.
     */
    private static final float FLING_MIN_VELOCITY_DP = 400f;

    private final PhotoView mView;
    private final SourceInfo mSourceInfo;
    private final PhotoViewPositionControl mPosCtrl;
    private ViewParent mViewParent;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private ScaleAnimation mScaleAnimation;
    private PointF mVCenterStart;
    private float mDensity = 1f;
    private boolean mBlockPinchShrink;
    /**
     * The most fingers down at once in the current gesture, and 0 between gestures.
     */
    private int mMaxTouchCount;

    public PhotoViewMotionControl(PhotoView view, SourceInfo sourceInfo, PhotoViewPositionControl posCtrl) {
        mView = view;
        mSourceInfo = sourceInfo;
        mPosCtrl = posCtrl;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Until there is an image to move, the event is not consumed, so it can reach other
        // handlers.
        if (!mView.isReady() || !mSourceInfo.isSourceReady() || mGestureDetector == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mMaxTouchCount = 1;
            // A new touch drops any running animation.
            mScaleAnimation = null;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            mMaxTouchCount = Math.max(mMaxTouchCount, event.getPointerCount());
        }
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && mViewParent != null) {
            // The choice is made again for each new finger: the parent may intercept only while
            // the image is at fit scale with a single finger down.
            mViewParent.requestDisallowInterceptTouchEvent(mView.isZoomed() || event.getPointerCount() > 1);
        }
        // The scale detector goes first so that onScroll, for this same event, sees whether a
        // pinch is in progress.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mMaxTouchCount = 0;
            mView.finishHorizontalEdges();
            // Tiles are refreshed with true here and at pinch end, and with false while moving.
            mView.refreshRequiredTiles(true);
            mView.invalidate();
        }
        // Every event is consumed while ready, so the detectors see whole gestures from down to
        // up.
        return true;
    }

    public void setViewParent(ViewParent parent) {
        mViewParent = parent;
    }

    public void setDensity(float density) {
        mDensity = density;
    }

    public void setBlockPinchShrink(boolean block) {
        mBlockPinchShrink = block;
    }

    public void setGestureDetector(Context context) {
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    public ScaleAnimation getScaleAnimation() {
        return mScaleAnimation;
    }

    public void setScaleAnimation(ScaleAnimation animation) {
        mScaleAnimation = animation;
    }

    public int getMaxTouchCount() {
        return mMaxTouchCount;
    }

    public PointF getVCenterStart() {
        return mVCenterStart;
    }

    public void reset() {
        mScaleAnimation = null;
        mVCenterStart = null;
        mMaxTouchCount = 0;
    }

    public void zoom(float targetScale, PointF sCenter) {
        // Animates like a double tap, but is tagged ORIGIN_ZOOM so the view can tell the two
        // apart.
        animate(targetScale, sCenter, ScaleAnimation.ORIGIN_ZOOM);
    }

    /**
     * sCenter ends at the view centre, or as near it as the image's bounds let it.
     */
    private void animate(float targetScale, PointF sCenter, int origin) {
        // Null while the position is unset, and then no animation starts.
        PointF vFocusStart = mPosCtrl.sourceToViewCoord(sCenter);
        if (vFocusStart == null) {
            return;
        }
        // The target scale is passed through the view's limits before the end position is
        // computed.
        float scale = mView.limitedScale(targetScale);
        PointF vTranslate = mView.vTranslateForSCenter(sCenter.x, sCenter.y, scale);
        // Where sCenter lands in the view at the end: the translation plus the source point times
        // the scale, the same sum sourceToViewX uses.
        PointF vFocusEnd = new PointF(vTranslate.x + sCenter.x * scale, vTranslate.y + sCenter.y * scale);
        mScaleAnimation = new ScaleAnimation(mPosCtrl.getScale(), scale, sCenter, vFocusStart, vFocusEnd,
                ANIMATION_DURATION, origin);
        mView.invalidate();
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!mView.isZoomEnabled()) {
                return false;
            }
            // A zoomed image goes back to fit. Otherwise the target is twice the fit scale but at
            // least 1: minScale 0.3 gives 1, and minScale 0.8 gives 1.6.
            float target = mView.isZoomed() ? mView.minScale() : Math.max(1f, mView.minScale() * 2);
            // The tapped source point is the one the animation brings toward the view centre.
            PointF sCenter = mPosCtrl.viewToSourceCoord(e.getX(), e.getY());
            if (sCenter != null) {
                animate(target, sCenter, ScaleAnimation.ORIGIN_DOUBLE_TAP);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // At fit scale, or while a pinch runs, the scroll does not move the image.
            if (!mView.isZoomed() || mScaleDetector.isInProgress()) {
                return false;
            }
            float oldX = mPosCtrl.getX();
            mPosCtrl.offset(-distanceX, -distanceY);
            // fitToBounds can undo the offset; if x ends where it started, the image was held by
            // its side.
            mView.fitToBounds(true);
            // Stopped by its side, the image lets the pager take the rest of the swipe.
            if (mPosCtrl.getX() == oldX && Math.abs(distanceX) > Math.abs(distanceY) && mViewParent != null) {
                mViewParent.requestDisallowInterceptTouchEvent(false);
            }
            mView.handleHorizontalEdges(false);
            mView.refreshRequiredTiles(false);
            mView.invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Both axes must stay under the threshold for the fling to be ignored.
            if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) < FLING_MIN_VELOCITY_DP * mDensity) {
                return false;
            }
            if (!mView.isZoomed()) {
                // At fit scale the view gets the fling, told only whether it was mainly
                // horizontal.
                mView.onFling(Math.abs(velocityX) > Math.abs(velocityY));
                return false;
            }
            PointF center = mView.getViewCenter();
            PointF sCenter = mPosCtrl.viewToSourceCoord(center.x, center.y);
            if (sCenter != null) {
                float scale = mPosCtrl.getScale();
                // A zoomed fling becomes a fixed-scale animation that moves the view-centre point
                // a quarter of the velocity further; 2000 px/s to the right carries it 500 px.
                mScaleAnimation = new ScaleAnimation(scale, scale, sCenter, center,
                        new PointF(center.x + velocityX * 0.25f, center.y + velocityY * 0.25f),
                        ANIMATION_DURATION, ScaleAnimation.ORIGIN_FLING);
                mView.invalidate();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mView.onLongPress();
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false here means no onScale calls follow for this pinch.
            if (!mView.isZoomEnabled()) {
                return false;
            }
            mScaleAnimation = null;
            // The focus where the pinch began, kept for getVCenterStart.
            mVCenterStart = new PointF(detector.getFocusX(), detector.getFocusY());
            if (mViewParent != null) {
                mViewParent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }

        /**
         * The source point under the fingers stays under them.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            PointF sFocus = mPosCtrl.viewToSourceCoord(detector.getFocusX(), detector.getFocusY());
            // With mBlockPinchShrink set, pinching in at fit scale is refused. The false return
            // also keeps the detector measuring from the last accepted span.
            if (sFocus == null || (mBlockPinchShrink && factor < 1f && !mView.isZoomed())) {
                return false;
            }
            // Only the top is capped here; the scale is allowed to go below fit during the pinch.
            float scale = Math.min(mView.getMaxScale(), mPosCtrl.getScale() * factor);
            mPosCtrl.setScale(scale);
            // The position is chosen so sFocus maps back onto the fingers: focus - sFocus * scale.
            // Focus 100, sFocus 40 and scale 2 give a position of 20.
            mPosCtrl.setPosition(detector.getFocusX() - sFocus.x * scale, detector.getFocusY() - sFocus.y * scale);
            mView.fitToBounds(true);
            mView.refreshRequiredTiles(false);
            mView.invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Once the fingers stop scaling, tiles are asked for with true.
            mView.refreshRequiredTiles(true);
        }
    };
}
