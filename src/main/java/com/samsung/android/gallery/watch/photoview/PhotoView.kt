/*
 * Shows one image in a zoomable, pannable view that starts with a single preview bitmap and can
 * switch to tiled region decoding when the user zooms in. setImage records size, orientation and
 * data source in mSourceInfo and resets the view; reset arms a scale-change listener on mPosCtrl,
 * and the first scale above the minimum calls tryRegionDecoding, which starts InitTileRunnable.
 * onTilesInitialized then stores the decoder, and the next onDraw builds the tile map and queues
 * LoadTileTask jobs on mExecutor, each finishing through onTileLoaded. mPosCtrl holds the shared
 * scale and translation that every draw, fit and tile step reads; mPendingScale and
 * mSPendingCenter are queued by resets or size changes and applied in preDraw before drawing. Each
 * frame draws tiles if the base layer is complete, otherwise an animated drawable, otherwise the
 * bitmap.
 */
package com.samsung.android.gallery.watch.photoview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent

import androidx.core.view.ViewCompat

import com.google.android.material.imageview.ShapeableImageView
import com.samsung.android.gallery.support.cache.BytesBuffer
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.support.utils.SimpleThreadPool
import com.samsung.android.gallery.support.utils.StringCompat
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.gesture.PinchGestureDetector
import com.samsung.android.gallery.watch.graphics.BitmapUtils
import com.samsung.android.gallery.watch.graphics.ImageRegionDecoder

import java.util.concurrent.Executor
import java.util.function.BiConsumer

import kotlin.math.max
import kotlin.math.min

/**
 * Extends ShapeableImageView but draws its own content in onDraw, after super.onDraw, using
 * displayMatrix built from mPosCtrl and mSourceInfo.
 */
open class PhotoView(context: Context, attrs: AttributeSet?) : ShapeableImageView(context, attrs) {
    /**
     * Kept in a StringCompat so setLogTag can change the tag after construction; the tag is also
     * printed in the debug overlay as DataPos.
     */
    internal val TAG: StringCompat = StringCompat(PhotoView::class.java.simpleName)
    /**
     * Size, orientation, data source and decoding support of the current image.
     * getWidth(true)/getHeight(true) feed all view-space, scale and tile math;
     * getWidth(false)/getHeight(false) feed file-space rectangles, preview scaling and crop
     * normalisation.
     */
    internal val mSourceInfo: SourceInfo = SourceInfo()
    /**
     * Touch handler installed by setMotionControl; also the owner of the running ScaleAnimation
     * read in onDraw.
     */
    var motionControl: PhotoViewMotionControl? = null
        protected set
    /**
     * Upper bound for limitedScale and minScale; the init block raises it to 5.
     */
    var maxScale: Float = 1.0f
    /**
     * Runs every LoadTileTask started by loadTileTask.
     */
    var mExecutor: Executor = AsyncTask.THREAD_POOL_EXECUTOR
    /**
     * Set once by checkImageLoaded when the base layer is complete and cleared only by a full
     * reset. Together with mBitmapIsPreview it decides whether setImage treats a bitmap as an
     * update of the current source or as a new image.
     */
    protected var mImageLoadedSent = false
    /**
     * When non-null, onDraw and renderTileOnDraw add the debug overlay.
     */
    var mDebugDecodingInfo: DebugDecodingInfo? = null
    /**
     * Created lazily in createPaints on the first draw.
     */
    var mBitmapPaint: Paint? = null

    /**
     * Either a preview (mBitmapIsPreview) or a bitmap already at source size; drawn only when no
     * complete tile layer and no drawable is present.
     */
    private var mBitmap: Bitmap? = null
    /**
     * Only drawn when it is an AnimatedImageDrawable.
     */
    private var mDrawable: Drawable? = null
    /**
     * Non-null while region decoding is active; handed in by onTilesInitialized and released by
     * recycleRegionDecoder.
     */
    var mRegionDecoder: ImageRegionDecoder? = null
    val decoderLock = Any()
    /**
     * One-shot listener: onScaleChanged calls it at most once and then drops it, and reset also
     * drops it.
     */
    private var mScaleChangeListener: BiConsumer<View, Float>? = null
    private var mOnLongPressListener: OnLongPressListener? = null
    private var mOnMatrixChangeListener: OnMatrixChangeListener? = null
    private var mOnFlingListener: OnFlingListener? = null
    private var mOnViewerExitGestureListener: OnViewerExitGestureListener? = null

    /**
     * For matrix changed
     */
    val displayMatrix: Matrix = Matrix()
    /**
     * Four source corners as x,y pairs for setPolyToPoly, filled by updateMatrixForTile.
     */
    protected val mSrcArray = FloatArray(8)
    /**
     * Four destination corners matching mSrcArray, filled by updateDstArrayWithRotation.
     */
    protected val mDstArray = FloatArray(8)

    /**
     * Holds the current scale and view translation and converts between source and view
     * coordinates.
     */
    val mPosCtrl: PhotoViewPositionControl = PhotoViewPositionControl()
    /**
     * Keyed by sample size and filled by initTileMap from the full image sample size down to 1, so
     * iteration visits the coarsest layer first and finer layers paint over it.
     */
    var mTileMap: LinkedHashMap<Int, MutableList<Tile>>? = null
    /**
     * True while mBitmap is smaller than the source; updateMatrixForBitmap then scales it up to
     * source size. disablePreview clears it.
     */
    private var mBitmapIsPreview = false
    /**
     * Set once by checkReady when a source, a sized view and some content exist; cleared only by a
     * full reset.
     */
    var isReady = false
        private set
    /**
     * Read from the configuration; on round screens fitToBounds allows an overscroll margin while
     * zoomed.
     */
    private var mIsScreenRound = false
    /**
     * When set, fitToBounds drops the round-screen overscroll margin.
     */
    private var mIsCrop = false

    // When set, the default motion control lets touch events pass through.
    private var mBlockMotionControl = false
    /**
     * Disables the pinch-in exit gesture in the default motion control.
     */
    private var mBlockPinchShrink = false

    /**
     * When set and zoomed, frame changes keep the current scale and position instead of resetting
     * them in setFrame.
     */
    private var mChangeableViewSize = false
    /**
     * Edge glow effects drawn at the end of onDraw.
     */
    private val mViewEdges = ViewEdges()
    /**
     * Last x translation seen by handleHorizontalEdges; starts at -1 so the first call normally
     * counts as a change.
     */
    private var mOldPositionX = -1f
    /**
     * Passed as the center flag to the final fitToBounds in preDraw, then cleared.
     */
    private var mHorizontalDisplayChanged = false

    /**
     * Sample size of the base tile layer and upper limit for the layer chosen when drawing; reset
     * sets it to 1 and tryRegionDecoding computes it.
     */
    private var mFullImageSampleSize = 0
    /**
     * Cleared on every path through recycleRegionDecoder.
     */
    var ignoreLoadTile: Boolean = false
        private set

    /**
     * Stays -1 until createDefaultMotionControl sets it; while positive, calculateInSampleSize
     * lowers the requested resolution by this dpi over the display's average dpi.
     */
    private var mMinimumTileDpi = -1

    /**
     * Pending scale and source center are applied together in preDraw only when both are non-null;
     * reset leaves the center null, so nothing is applied until a new center is queued.
     */
    private var mPendingScale: Float? = null
    private var mSPendingCenter: PointF? = null
    /**
     * Scratch value reused by both fitToBounds overloads and vTranslateForSCenter;
     * handleHorizontalEdges reads its scale, and reset nulls it.
     */
    private var mSatTemp: ScaleAndTranslate? = null

    /**
     * When true, preDraw keeps the current scale instead of the pending one and onDraw skips the
     * edge glows.
     */
    private var mBlockPendingScale = false

    var isZoomEnabled = true

    /**
     * Created lazily on the first touch handled by the default motion control.
     */
    private var mPinchGestureDetector: PinchGestureDetector? = null

    /**
     * Logs the new visibility by name; any value other than VISIBLE or GONE is logged as
     * INVISIBLE.
     */
    override fun setVisibility(visibility: Int) {
        val strVis = if (visibility == View.VISIBLE) {
            "VISIBLE"
        } else if (visibility == View.GONE) {
            "GONE"
        } else {
            "INVISIBLE"
        }
        Log.d(TAG, "setVisibility : $strVis")
        super.setVisibility(visibility)
    }

    /**
     * Reads the two blocking flags from XML, recycling the typed array afterwards, and records
     * whether the screen is round.
     */
    init {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.PhotoView).let {
                mBlockMotionControl = it.getBoolean(R.styleable.PhotoView_blockMotionControl, false)
                mBlockPinchShrink = it.getBoolean(R.styleable.PhotoView_blockPinchShrink, false)
                it.recycle()
            }
        }
        context.resources.configuration.let {
            mIsScreenRound = it.isScreenRound
        }
        maxScale = 5.0f
    }

    /**
     * Builds the standard touch handler, which adds a pinch-in exit gesture on top of
     * PhotoViewMotionControl. The minimum tile dpi is set first, to the smaller of the display's
     * average dpi and 320, so later sample-size calculations use it.
     */
    fun createDefaultMotionControl(parent: ViewParent?): PhotoViewMotionControl {
        val displayMetric: DisplayMetrics = resources.displayMetrics
        setMinimumTileDpi(displayMetric, 320)

        val motionControl = object : PhotoViewMotionControl(this, mSourceInfo, mPosCtrl) {
            private var mAllowPinchShrink = false

            // With mBlockMotionControl set, returning false lets every event through untouched.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                var allowPinchShrink = false
                if (mBlockMotionControl) {
                    return false
                }
                if (mPinchGestureDetector == null) {
                    mPinchGestureDetector = PinchGestureDetector(this@PhotoView.context)
                }
                // Pinch-shrink can only start on ACTION_DOWN at minimum scale; once the image is
                // zoomed, or blocking is on, it is off for the rest of that gesture, because only
                // ACTION_DOWN turns it back on.
                if (this@PhotoView.isZoomed() || mBlockPinchShrink) {
                    mAllowPinchShrink = false
                } else {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        mAllowPinchShrink = true
                    }
                }
                // The pinch detector only sees events while pinch-shrink is allowed; an inward
                // pinch consumes the event and reports an exit gesture, with multiPointer true
                // when two or more pointers are down.
                if (mAllowPinchShrink) allowPinchShrink =
                    (mPinchGestureDetector!!.onTouchEvent(event) && mPinchGestureDetector!!.isPinchDirectionIn)
                if (allowPinchShrink) {
                    Log.d(this@PhotoView.TAG, "onTouch: consumed by pinch")
                    this@PhotoView.onExitGesture(event.pointerCount >= 2, false)
                    return true
                }
                return super.onTouch(v, event)
            }
        }
        // Parent, density, gesture detector and the block flag are supplied after the object
        // exists, because the anonymous subclass is created first.
        motionControl.setViewParent(parent)
        motionControl.setDensity(displayMetric.density)
        motionControl.setGestureDetector(context)
        motionControl.setBlockPinchShrink(mBlockPinchShrink)
        return motionControl
    }

    /**
     * Also forwards the crop flag to the debug overlay, if one is set.
     */
    fun setCropEnabled() {
        mIsCrop = true
        mDebugDecodingInfo?.setCropEnabled()
    }

    fun onExitGesture(multiPointer: Boolean, exitSwipe: Boolean) {
        mOnViewerExitGestureListener?.onExitGesture(multiPointer, exitSwipe)
    }

    /**
     * Installs the control as this view's touch listener; passing null removes touch handling.
     */
    fun setMotionControl(
        imageControl: PhotoViewMotionControl?,
        onViewerExitGestureListener: OnViewerExitGestureListener?
    ) {
        motionControl = imageControl
        mOnViewerExitGestureListener = onViewerExitGestureListener
        setOnTouchListener(motionControl)
    }

    fun setScaleChangeListener(listener: BiConsumer<View, Float>?) {
        mScaleChangeListener = listener
    }

    fun setOnFlingListener(onFlingListener: OnFlingListener?) {
        mOnFlingListener = onFlingListener
    }

    /**
     * True from onTilesInitialized until recycleRegionDecoder nulls the decoder.
     */
    fun isRunRegionDecoding(): Boolean {
        return mRegionDecoder != null
    }

    fun setOnMatrixChangeListener(listener: OnMatrixChangeListener?) {
        mOnMatrixChangeListener = listener
    }

    fun setOnLongPressListener(listener: OnLongPressListener?) {
        mOnLongPressListener = listener
    }

    open fun setImage(item: MediaItem, bitmap: Bitmap?) {
        setImage(item, bitmap, null)
    }

    /**
     * Two paths. If a preview is shown or the image has finished loading, a valid bitmap is
     * compared with the current source: a different size or orientation, an unready source, or
     * different data causes a full reset and rebuild; otherwise only the data source is refreshed,
     * keeping scale and tiles. If neither flag is set, the view is reset and the bitmap starts as
     * a preview. A null or recycled bitmap is ignored in the first path.
     */
    fun setImage(item: MediaItem, bitmap: Bitmap?, bytesBuffer: BytesBuffer?) {
        if (mBitmapIsPreview || mImageLoadedSent) {
            if (bitmap != null && !bitmap.isRecycled) {
                val changed = isSourceChanged(item, bitmap) || isInvalidSource(item)
                        || mSourceInfo.isChanged(item.path, bytesBuffer)
                // Each flag is logged as one letter, uppercase when the condition holds, e.g.
                // {PlBCFx,4000x3000@90} means preview shown, not loaded, bitmap present, changed,
                // path source, not broken.
                val prevBmpIsPrv = if (mBitmapIsPreview) 'P' else 'p'
                val prevImgIsLd = if (mImageLoadedSent) 'L' else 'l'
                val isBmp = if (mBitmap == null) 'b' else 'B'
                val isChanged = if (changed) 'C' else 'c'
                val dataType = if (bytesBuffer != null) 'S' else 'F'
                val broken = if (item.isBroken) 'X' else 'x'
                val loadInfo = "{$prevBmpIsPrv$prevImgIsLd$isBmp$isChanged$dataType$broken" +
                        ",${item.width}x${item.height}@${item.orientation}}"
                Log.i(TAG, String.format("setImage %s %s", loadInfo, BitmapUtils.getSimpleLog(bitmap)))
                if (changed) {
                    // reset(true) runs disablePreview, so the preview flag is set again afterwards
                    // because the new bitmap still counts as a preview.
                    reset(true)
                    setSourceInfo(item, bitmap, bytesBuffer)
                    resetScaleAndCenter(false)
                    mBitmapIsPreview = true
                } else {
                    // Unchanged source: only the bytes buffer or path is refreshed, so zoom,
                    // position and tiles stay as they are.
                    bytesBuffer?.run { mSourceInfo.setData(bytesBuffer) } ?: mSourceInfo.setPath(item.path)
                }
                setImage(bitmap)
            } else {
                Log.e(TAG, "setImage skip for recycled bitmap")
            }
        } else {
            val isBitmapValid = if (mBitmap == null) 'b' else 'B'
            val dataType = if (bytesBuffer != null) 'S' else 'F'
            val broken = if (item.isBroken) 'X' else 'x'
            // Preview, loaded and changed are fixed lowercase here because this branch only runs
            // when the first two flags are false.
            val loadInfo = "{pl${isBitmapValid}c$dataType$broken,${item.width}x${item.height}@${item.orientation}}"
            Log.i(TAG, String.format("setImage %s %s", loadInfo, BitmapUtils.getSimpleLog(bitmap)))
            // The reset runs even for a null or recycled bitmap, so bad input still clears the
            // previous image.
            reset(true)
            if (bitmap != null && !bitmap.isRecycled) {
                setSourceInfo(item, bitmap, bytesBuffer)
                onPreviewLoaded(bitmap)
                invalidatePreview()
            }
        }
    }

    /**
     * True when the item is not marked broken yet the stored source info is not ready, for example
     * right after a full reset set its size to 0x0.
     */
    private fun isInvalidSource(item: MediaItem): Boolean {
        val result = !item.isBroken && !mSourceInfo.isSourceReady
        if (result) {
            Log.w(TAG, "wrong values in source info")
        }
        return result
    }

    /**
     * Compares against the non-full size and the stored orientation.
     */
    protected fun isSourceChanged(item: MediaItem, bitmap: Bitmap?): Boolean {
        val sizeChanged = hasDifferentSize(false, item.width, item.height)
        val orientationChanged = mSourceInfo.orientation != item.orientation
        return sizeChanged || orientationChanged
    }

    protected fun hasDifferentSize(fullSize: Boolean, width: Int, height: Int): Boolean {
        return mSourceInfo.getWidth(fullSize) != width || mSourceInfo.getHeight(fullSize) != height
    }

    /**
     * Adopts a new full size only when it differs, then recentres; the bitmap is swapped in either
     * way.
     */
    fun setImage(bitmap: Bitmap, imageWidth: Int, imageHeight: Int) {
        val changedSize = hasDifferentSize(true, imageWidth, imageHeight)
        if (changedSize) {
            mSourceInfo.setSize(imageWidth, imageHeight)
            resetScaleAndCenter(false)
        }
        setImage(bitmap)
    }

    /**
     * Replaces the bitmap without touching the preview flag or source info.
     */
    fun setImage(bitmap: Bitmap) {
        mBitmap = bitmap
        invalidate()
    }

    /**
     * While the current animated drawable is running, new drawables are ignored.
     */
    fun setDrawable(drawable: Drawable) {
        if (mDrawable is AnimatedImageDrawable && (mDrawable as AnimatedImageDrawable).isRunning) {
            return
        }
        mDrawable = drawable
        invalidate()
    }

    /**
     * Uses the bitmap's own size when the item is broken or reports a non-positive dimension, e.g.
     * item 0x0 with a 480x360 bitmap gives size 480x360.
     */
    private fun setSourceInfo(item: MediaItem, bitmap: Bitmap, bytesBuffer: BytesBuffer?) {
        val mediaWidth = item.width
        val mediaHeight = item.height
        val bmpWidth = bitmap.width
        val bmpHeight = bitmap.height
        if (item.isBroken || mediaWidth <= 0 || mediaHeight <= 0) {
            mSourceInfo.setSize(bmpWidth, bmpHeight)
        } else {
            mSourceInfo.setSize(mediaWidth, mediaHeight)
        }
        mSourceInfo.orientation = item.orientation
        // A bytes buffer takes precedence over the item path as the data source.
        bytesBuffer?.run { mSourceInfo.setData(bytesBuffer) } ?: mSourceInfo.setPath(item.path)
        mSourceInfo.setMimeType(item.mimeType)
        mSourceInfo.setSupportRegionDecoding(item.isSupportRegionDecoding)
    }

    /**
     * requestLayout is needed as well as invalidate because onMeasure derives the view size from
     * the source size.
     */
    protected fun invalidatePreview() {
        invalidate()
        requestLayout()
    }

    /**
     * Arms the scale listener so that the first scale above the minimum starts region decoding.
     */
    fun readyRegionDecoding() {
        setOnScaleChangeListener(true)
    }

    /**
     * Strictly above the fit scale; a scale equal to minScale counts as not zoomed.
     */
    fun isZoomed(): Boolean {
        return mPosCtrl.scale > minScale()
    }

    /**
     * View-space rectangle of the whole scaled image, or null before a position exists; used only
     * by toString.
     */
    @Suppress("NAME_SHADOWING")
    private fun getDisplayRect(): RectF? {
        val displayPos = mPosCtrl.getPosition()
        if (displayPos != null) {
            return RectF(
                mPosCtrl.getX(), mPosCtrl.getY(),
                mPosCtrl.getX() + mSourceInfo.getWidth(true) * mPosCtrl.scale,
                mPosCtrl.getY() + mSourceInfo.getHeight(true) * mPosCtrl.scale
            )
        }
        return null
    }

    /**
     * The crop rectangle from mPosCtrl is divided by the non-full size to give fractions, e.g.
     * (500,250,1500,750) on a 2000x1000 image gives (0.25,0.25,0.75,0.75).
     */
    fun getCropRectOnImage(): RectF {
        val rect = mPosCtrl.getCropRectOnImage(
            viewWidth, viewHeight,
            mSourceInfo.getWidth(true), mSourceInfo.getHeight(true)
        )
        val imageWidth = mSourceInfo.getWidth(false).toFloat()
        val imageHeight = mSourceInfo.getHeight(false).toFloat()

        return RectF(rect.left / imageWidth, rect.top / imageHeight, rect.right / imageWidth, rect.bottom / imageHeight)
    }

    /**
     * Uses the clamped scale so the rectangle matches what fitToBounds allows.
     */
    private fun getCropRectOnView(): Rect {
        return mPosCtrl.getCropRectOnView(
            limitedScale(mPosCtrl.scale),
            viewWidth, viewHeight,
            mSourceInfo.getWidth(true), mSourceInfo.getHeight(true)
        )
    }

    /**
     * Only acts when zoomed: cancels any scale animation and queues the fit scale and a center for
     * preDraw. Before isReady the queued center is (0,0); afterwards it is the middle of the
     * source.
     */
    private fun resetScaleAndCenter(prevImageIsPreview: Boolean) {
        val isZoomed = isZoomed()
        Log.v(TAG, "resetScaleAndCenter {" + (if (prevImageIsPreview) 'R' else 'r') + (if (isZoomed) 'Z' else 'z') + "}")
        if (isZoomed) {
            motionControl?.setScaleAnimation(null)
            // limitedScale(0) clamps up to minScale, so the pending scale is the fit scale.
            mPendingScale = limitedScale(0F)
            if (isReady) {
                mSPendingCenter = PointF(
                    mSourceInfo.getWidth(true) / 2f,
                    mSourceInfo.getHeight(true) / 2f
                )
            } else {
                mSPendingCenter = PointF(0F, 0F)
            }
            invalidate()
        }
        if (prevImageIsPreview) {
            setOnScaleChangeListener(false)
        }
    }

    fun setChangeableViewSize(changeable: Boolean) {
        mChangeableViewSize = changeable
    }

    /**
     * Resets scale and center after a real frame change unless changeable size is enabled and the
     * image is zoomed; the flag is read before super.setFrame updates the size.
     */
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changedViewSize = !(mChangeableViewSize && !isMinScale)
        val changed = super.setFrame(l, t, r, b)
        if (changedViewSize && changed) {
            resetScaleAndCenter(false)
        }
        return changed
    }

    /**
     * Queues the current scale and source center so preDraw can restore the same view of the image
     * at the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val sCenter = center
        if (isReady && sCenter != null) {
            motionControl?.setScaleAnimation(null)
            mPendingScale = mPosCtrl.scale
            mSPendingCenter = sCenter
        }
    }

    /**
     * A dimension that is not EXACTLY is derived from the source aspect ratio, e.g. width exactly
     * 400 with source 2000x1000 gives height 1000/2000*400 = 200. When neither is exact, the
     * source size is used directly; the result is never below the suggested minimum.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthAssistant = widthSpecMode != MeasureSpec.EXACTLY
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightAssistant = heightSpecMode != MeasureSpec.EXACTLY
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        if (mSourceInfo.isSourceReady) {
            if (widthAssistant && heightAssistant) {
                width = mSourceInfo.getWidth(true)
                height = mSourceInfo.getHeight(true)
            } else if (heightAssistant) {
                height =
                    (mSourceInfo.getHeight(true).toDouble() / mSourceInfo.getWidth(true) * width).toInt()
            } else if (widthAssistant) {
                width =
                    (mSourceInfo.getWidth(true).toDouble() / mSourceInfo.getHeight(true) * height).toInt()
            }
        }
        setMeasuredDimension(
            max(width, suggestedMinimumWidth),
            max(height, suggestedMinimumHeight)
        )
    }

    /**
     * Per frame: ensure paints, build tiles once a decoder exists, apply pending changes, advance
     * any scale animation, draw the best available content, then notify listeners, draw debug info
     * and edge glows.
     */
    override fun onDraw(canvas: Canvas) {   //NOSONAR
        super.onDraw(canvas)
        createPaints()
        if (!isSourceAndViewReady) {
            return
        }

        // The tile map needs the canvas's maximum bitmap size, so it is built here on the first
        // draw after onTilesInitialized.
        if (mTileMap == null && mRegionDecoder != null) {
            initBaseLayer(getMaxBitmapDimensions(canvas))
        }
        // Nothing is drawn until the source, the view size and some content are ready.
        if (!checkReady()) {
            return
        }
        preDraw()
        motionControl?.getScaleAnimation()?.run {
            scaleOnDraw(this)
            // For a running fling animation, the edge glows follow the new position.
            if (origin == ScaleAnimation.ORIGIN_FLING) {
                handleHorizontalEdges(false)
                handleVerticalEdges(false)
            }
        }
        // Tiles win only once the whole base layer is loaded; until then the drawable or the
        // bitmap is shown.
        if (mTileMap != null && isBaseLayerReady()) {
            renderTileOnDraw(canvas)
        } else if (mDrawable != null) {
            renderDrawableOnDraw(canvas)
        } else {
            mBitmap?.let { renderBitmapOnDraw(canvas, it) }
        }
        notifyMatrixChanged()
        // A NullPointerException while drawing debug information is ignored so it cannot stop the
        // frame.
        if (mDebugDecodingInfo != null) {
            try {
                drawDebugInfo(canvas)
            } catch (e: NullPointerException) { //NOSONAR
            }
        }
        if (!mBlockPendingScale) {
            mViewEdges.drawEdges(this, canvas)
        }
    }

    /**
     * Shows the left glow when zoomed with x exactly at 0 and the right glow when x reaches the
     * far limit, e.g. width 400 and source 2000 at scale 0.5 give maxLeft = 400 - 1000 = -600. The
     * check reruns only when x changed or directionFromSide is set. mSatTemp must be non-null,
     * since its scale is read.
     */
    fun handleHorizontalEdges(directionFromSide: Boolean) {
        val posX = mPosCtrl.getPosition()!!.x
        val maxLeft = width - (mSourceInfo.getWidth(true) * mSatTemp!!.scale)

        if (mOldPositionX != posX || directionFromSide) {
            val needGlowEffect = isZoomed() && (posX == 0f || posX == maxLeft)
            if (needGlowEffect) {
                if (posX == 0f) {
                    mViewEdges.ensureLeftGlow(this)
                } else {
                    mViewEdges.ensureRightGlow(this)
                }
                ViewCompat.postInvalidateOnAnimation(this)
            } else {
                finishHorizontalEdges()
            }
        }
        mOldPositionX = posX
    }

    fun handleVerticalEdges(directionFromSide: Boolean) {}

    /**
     * Non-animated drawables are never drawn by this path.
     */
    private fun renderDrawableOnDraw(canvas: Canvas) {
        if (mDrawable !is AnimatedImageDrawable) {
            return
        }
        updateMatrixForDrawable()
        // canvas.setMatrix replaces the canvas matrix rather than concatenating with it, so the
        // matrix is restored for what is drawn afterwards.
        canvas.save()
        canvas.setMatrix(displayMatrix)
        mDrawable?.draw(canvas)
        canvas.restore()
    }

    /**
     * The preview or full bitmap is drawn through displayMatrix with the shared paint.
     */
    private fun renderBitmapOnDraw(canvas: Canvas, bmp: Bitmap) {
        updateMatrixForBitmap(bmp)
        canvas.drawBitmap(bmp, displayMatrix, mBitmapPaint)
    }

    /**
     * Draws only the layer for the current sample size unless one of its visible tiles is still
     * missing; then every layer is drawn in map order, so coarser tiles fill gaps under finer
     * ones. Each tile's view rectangle is recomputed from its source rectangle every frame and
     * used as the clip.
     */
    fun renderTileOnDraw(canvas: Canvas) { //NOSONAR
        if (mTileMap == null) {
            Log.w(TAG, "fail render tile")
            return
        }
        val sampleSize = min(mFullImageSampleSize, calculateInSampleSize(mPosCtrl.scale))
        val hasMissingTile = hasMissingTile(sampleSize)
        for ((key, value) in mTileMap!!) { // Render the base first, if it is not perfectly matched on sampleSize
            if (key == sampleSize || hasMissingTile) {
                for (tile in value) {
                    mPosCtrl.sourceToViewRect(tile.sRect!!, tile.vRect!!)
                    if (!tile.loading && tile.bitmap != null && !tile.bitmap!!.isRecycled) {
                        canvas.save()
                        canvas.clipRect(tile.vRect!!)
                        updateMatrixForTile(tile)
                        canvas.drawBitmap(tile.bitmap!!, displayMatrix, mBitmapPaint)
                        canvas.restore()
                    }
                    if (mDebugDecodingInfo != null) {
                        renderDebugTileOnDraw(canvas, tile)
                    }
                }
            }
        }
    }

    /**
     * True when a visible tile in the given layer is still loading or has no bitmap; false when no
     * layer exists for that size.
     */
    private fun hasMissingTile(sampleSize: Int): Boolean {
        mTileMap!![sampleSize]?.run {
            for (tile in this) {
                if (tile.visible && (tile.loading || (tile.bitmap == null))) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Loaded tiles get an outline, loading tiles a marker, and visible tiles their sample size.
     */
    fun renderDebugTileOnDraw(canvas: Canvas, tile: Tile) {
        if (!tile.loading && tile.bitmap != null) {
            mDebugDecodingInfo?.drawDebugLine(canvas, tile.vRect!!)
        } else if (tile.loading) {
            mDebugDecodingInfo?.drawLoading(canvas, tile.vRect!!.left.toFloat(), tile.vRect!!.top.toFloat())
        }
        if (tile.visible) {
            mDebugDecodingInfo?.drawISS(canvas, tile.sampleSize, tile.sRect!!, tile.vRect!!)
        }
    }

    /**
     * One animation step: applies the eased scale, then shifts the position so the target source
     * center lands on the eased focus point. Position is centred within bounds when the animation
     * finishes or has a fixed scale, and tiles load only on the last step. The final step snaps to
     * the target scale and clears the animation; invalidate schedules the next frame.
     */
    protected fun scaleOnDraw(scaleMotion: ScaleAnimation) {
        if (scaleMotion.getStartPointOfView() == null) return
        val eScale = scaleMotion.getEaseScale()
        mPosCtrl.scale = eScale
        val eFocusX = scaleMotion.getEaseFocusX()
        val eFocusY = scaleMotion.getEaseFocusY()

        val vTranslateX = eFocusX - mPosCtrl.sourceToViewX(scaleMotion.getTargetSCenter()!!.x)
        val vTranslateY = eFocusY - mPosCtrl.sourceToViewY(scaleMotion.getTargetSCenter()!!.y)

        mPosCtrl.offset(vTranslateX, vTranslateY)
        val finished = scaleMotion.isFinished()

        // Fit the position to bounds.
        fitToBounds(finished || scaleMotion.isFixedScale())
        refreshRequiredTiles(finished)

        if (finished) {
            mPosCtrl.scale = scaleMotion.getTargetScale()
            motionControl?.setScaleAnimation(null)
        }
        invalidate()
    }

    /**
     * If the decoder reports a size that differs from the known non-full size, the position and
     * tiles are partly reset and the preview flag dropped before the decoder and its size are
     * adopted.
     */
    @Synchronized
    fun onTilesInitialized(decoder: ImageRegionDecoder?, width: Int, height: Int) {
        context ?: run { Log.w(TAG, "onTilesInitialized skip").let { return } }
        if (mSourceInfo.isSourceReady && hasDifferentSize(false, width, height)) {
            Log.w(
                TAG,
                "onTilesInitialized wrong Size{" + width + "x" + height + "," + mSourceInfo.getWidth() + "x" + mSourceInfo.getHeight() + "," + mFullImageSampleSize + "}"
            )
            reset(false)
            disablePreview()
        } else {
            Log.d(TAG, "onTilesInitialized Size{" + width + "x" + height + "}")
        }
        mRegionDecoder = decoder
        mSourceInfo.setSize(width, height)
        checkReady()
        invalidate()
        requestLayout()
    }

    /**
     * After each finished tile, readiness and load state are rechecked; a complete base layer
     * drops the preview flag.
     */
    @Synchronized
    fun onTileLoaded() {
        checkReady()
        checkImageLoaded()
        if (isBaseLayerReady()) {
            disablePreview()
        }
        invalidate()
    }

    /**
     * Updates tile visibility for the current scale and loads visible tiles of the matching sample size.
     * @param mustLoadNow - If this is set, all visible tiles must be loaded immediate.
     */
    fun refreshRequiredTiles(mustLoadNow: Boolean) {
        // Example: full sample size 8 and a current need of 2 give layer 2. Layers 1 and 4 are
        // hidden and their bitmaps released; layer 8 always stays visible as the base. Layer-2
        // tiles that overlap the view become visible and, with mustLoadNow, start loading if idle
        // and empty; off-screen ones are released.
        mRegionDecoder ?: return
        mTileMap ?: return
        val sampleSize = min(mFullImageSampleSize, calculateInSampleSize(mPosCtrl.scale))

        // Load tiles of the correct sample size that are on screen. Discard tiles off screen, and those that are higher
        // resolution than required, or lower res than required and now visible.
        for (tiles in mTileMap!!.values) {
            for (tile in tiles) {
                // Precedence reads as finer than needed, or coarser than needed but not the base
                // layer.
                if (tile.sampleSize < sampleSize || tile.sampleSize > sampleSize && tile.sampleSize != mFullImageSampleSize) {
                    setTileInvisible(tile)
                }
                if (tile.sampleSize == sampleSize) { // only matched on sampleSize
                    if (tileVisible(tile)) { // visible
                        tile.visible = true
                        if (!tile.loading && tile.bitmap == null && mustLoadNow) {
                            loadTileTask(tile)
                        }
                    } else if (tile.sampleSize != mFullImageSampleSize) {
                        setTileInvisible(tile)
                    }
                } else if (tile.sampleSize == mFullImageSampleSize) {
                    tile.visible = true
                }
            }
        }
    }

    /**
     * Adjusts hypothetical future scale and translate values to keep scale within the allowed range and the image on screen.
     */
    open fun fitToBounds(center: Boolean, inout: ScaleAndTranslate) {
        val vTranslate = inout.vTranslate
        val limitedScale = limitedScale(inout.scale)
        val scaleWidth = limitedScale * mSourceInfo.getWidth(true)
        val scaleHeight = limitedScale * mSourceInfo.getHeight(true)
        // The overscroll margin, a fixed fraction of the larger view side, applies only when
        // zoomed above the minimum on a round screen without crop mode.
        val overscrollPadding = if (!(isZoomed() && limitedScale != minScale() && mIsScreenRound && !mIsCrop)) {
            0f
        } else {
            max(viewHeight, viewWidth) * 0.146447f
        }

        if (center) {
            vTranslate.x = vTranslate.x.coerceAtLeast((viewWidth - scaleWidth - overscrollPadding))
            vTranslate.y = vTranslate.y.coerceAtLeast((viewHeight - scaleHeight - overscrollPadding))
        } else {
            vTranslate.x = vTranslate.x.coerceAtLeast(-scaleWidth)
            vTranslate.y = vTranslate.y.coerceAtLeast(-scaleHeight)
        }
        // Padding shifts where a small image settles, e.g. left 10 and right 30 give ratio 0.25;
        // no padding gives 0.5, the middle.
        var xPaddingRatio =
            if (paddingLeft > 0 || paddingRight > 0) paddingLeft / (paddingLeft + paddingRight).toFloat() else 0.5f
        var yPaddingRatio =
            if (paddingTop > 0 || paddingBottom > 0) paddingTop / (paddingTop + paddingBottom).toFloat() else 0.5f
        val maxTx: Float
        val maxTy: Float
        if (center) {
            maxTx = (max(overscrollPadding, (viewWidth - scaleWidth - overscrollPadding) * xPaddingRatio))
            maxTy = (max(overscrollPadding, (viewHeight - scaleHeight - overscrollPadding) * yPaddingRatio))
        } else {
            maxTx = (max(0, viewWidth)) * 1f
            maxTy = (max(0, viewHeight)) * 1f
        }
        vTranslate.x = vTranslate.x.coerceAtMost(maxTx)
        vTranslate.y = vTranslate.y.coerceAtMost(maxTy)
        inout.scale = limitedScale
    }

    /**
     * Adjusts current scale and translate values to keep scale within the allowed range and the image on screen.
     */
    open fun fitToBounds(center: Boolean) {
        var init = false
        if (mPosCtrl.getPosition() == null) {
            mPosCtrl.init()
            init = true
        }
        if (mSatTemp == null) {
            mSatTemp = ScaleAndTranslate(0f, PointF(0f, 0f))
        }
        val satTemp = mSatTemp!!
        satTemp.scale = mPosCtrl.scale
        satTemp.vTranslate.set(mPosCtrl.getPosition()!!)

        fitToBounds(center, satTemp)
        mPosCtrl.scale = satTemp.scale
        mPosCtrl.setPosition(satTemp.vTranslate)
        if (init) {
            mPosCtrl.setPosition(
                vTranslateForSCenter(
                    mSourceInfo.getWidth(true) / 2f, mSourceInfo.getHeight(true) / 2f, mPosCtrl.scale
                )
            )
        }
    }

    /**
     * Returns the view translation that places the given source point at the view center for the given scale.
     */
    fun vTranslateForSCenter(sCenterX: Float, sCenterY: Float, scale: Float): PointF {
        val viewCenter = getViewCenter()
        val vxCenter = viewCenter.x
        val vyCenter = viewCenter.y
        if (mSatTemp == null) {
            mSatTemp = ScaleAndTranslate(0f, PointF(0f, 0f))
        }
        val satTemp = mSatTemp!!
        satTemp.scale = scale
        satTemp.vTranslate.set(vxCenter - sCenterX * scale, vyCenter - sCenterY * scale)
        fitToBounds(true, satTemp)
        return satTemp.vTranslate
    }

    /**
     * Integer division rounds down, e.g. width 401 without padding gives x 200.
     */
    fun getViewCenter(): PointF {
        val cx = paddingLeft + (viewWidth - paddingRight - paddingLeft) / 2
        val cy = paddingTop + (viewHeight - paddingBottom - paddingTop) / 2
        return PointF(cx.toFloat(), cy.toFloat())
    }

    /**
     * Calculates sample size to fit the source image in given bounds.
     */
    fun calculateInSampleSize(scale: Float): Int {
        var newScale = scale
        if (mMinimumTileDpi > 0) {
            val metrics = resources.displayMetrics
            val averageDpi = (metrics.xdpi + metrics.ydpi) / 2
            newScale *= (mMinimumTileDpi / averageDpi)
        }
        val reqWidth = (mSourceInfo.getWidth(true) * newScale).toInt()
        val reqHeight = (mSourceInfo.getHeight(true) * newScale).toInt()

        if (reqWidth == 0 || reqHeight == 0) {
            return 32
        }

        var inSampleSize = 1
        if (mSourceInfo.getWidth(true) > reqWidth || mSourceInfo.getHeight(true) > reqHeight) {
            // Calculate ratios of height and width to requested height and width
            val widthRatio = mSourceInfo.getWidth(true).toFloat() / reqWidth.toFloat()
            val heightRatio = mSourceInfo.getHeight(true).toFloat() / reqHeight.toFloat()

            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image with both dimensions larger than or
            // equal to the requested height and width.
            inSampleSize = min(Math.round(heightRatio), Math.round(widthRatio))
        }

        // We want the actual sample size that will be used, so round down to nearest power of 2.
        var power = 1
        while (power * 2 <= inSampleSize) {
            power *= 2
        }
        return power
    }

    /**
     * Adjusts source rect handle rotation for file source oHandle. Some files have embedded rotation metadata, which is
     * synced to oHandle when BitmapFactory#Options are read. This metadata needs to be reverted before passing sRect to
     * BitmapRegionDecoder if orientation is not 0.
     */
    fun fileSRect(sRect: Rect?, target: Rect?) {
        when {
            mSourceInfo.is0Degree() -> {
                target!!.set(sRect!!)
            }
            mSourceInfo.is90Degree() -> {
                target!!.set(
                    sRect!!.top, mSourceInfo.getHeight(false) - sRect.right, sRect.bottom,
                    mSourceInfo.getHeight(false) - sRect.left
                )
            }
            mSourceInfo.is180Degree() -> {
                target!!.set(
                    mSourceInfo.getWidth(false) - sRect!!.right, mSourceInfo.getHeight(false) - sRect.bottom,
                    mSourceInfo.getWidth(false) - sRect.left, mSourceInfo.getHeight(false) - sRect.top
                )
            }
            else -> {
                target!!.set(
                    mSourceInfo.getWidth(false) - sRect!!.bottom, sRect.left,
                    mSourceInfo.getWidth(false) - sRect.top, sRect.right
                )
            }
        }
    }

    /**
     * Builds the tile grids for every sample size from the full image sample size down to 1.
     */
    @Suppress("NAME_SHADOWING")
    fun initTileMap(sizeLimit: Point) {
        Log.d(TAG, "initTileMap {" + sizeLimit.x + "," + sizeLimit.y + "}")
        mTileMap = LinkedHashMap()
        var sampleSize = mFullImageSampleSize
        var xTiles = 1
        var yTiles = 1
        while (true) {
            var sTileWidth = mSourceInfo.getWidth(true) / xTiles
            var sTileHeight = mSourceInfo.getHeight(true) / yTiles
            var subTileWidth: Int = sTileWidth / sampleSize
            var subTileHeight: Int = sTileHeight / sampleSize
            while (subTileWidth + xTiles + 1 > sizeLimit.x || subTileWidth > viewWidth * 1.25 && sampleSize < mFullImageSampleSize) {
                xTiles++
                sTileWidth = mSourceInfo.getWidth(true) / xTiles
                subTileWidth = sTileWidth / sampleSize
            }
            while (subTileHeight + yTiles + 1 > sizeLimit.y || subTileHeight > viewHeight * 1.25 && sampleSize < mFullImageSampleSize) {
                yTiles++
                sTileHeight = mSourceInfo.getHeight(true) / yTiles
                subTileHeight = sTileHeight / sampleSize
            }
            val tileGrid: MutableList<Tile> = ArrayList(xTiles * yTiles)
            for (x in 0 until xTiles) {
                for (y in 0 until yTiles) {
                    val tile = Tile().also {
                        it.sampleSize = sampleSize
                        it.visible = sampleSize == mFullImageSampleSize
                        it.sRect = Rect(
                            x * sTileWidth,
                            y * sTileHeight,
                            if (x == xTiles - 1) mSourceInfo.getWidth(true) else (x + 1) * sTileWidth,
                            if (y == yTiles - 1) mSourceInfo.getHeight(true) else (y + 1) * sTileHeight
                        )
                        it.vRect = Rect(0, 0, 0, 0)
                        it.fileSRect = Rect(it.sRect!!)
                    }
                    tileGrid.add(tile)
                }
            }
            mTileMap!![sampleSize] = tileGrid
            if (sampleSize == 1) {
                break
            } else {
                sampleSize /= 2
            }
        }
    }

    /**
     * Converts the view's edges into source coordinates and tests overlap; a tile that only
     * touches an edge counts as visible.
     */
    private fun tileVisible(tile: Tile): Boolean {
        val vLeft = mPosCtrl.viewToSourceX(0f)
        val vRight = mPosCtrl.viewToSourceX(viewWidth.toFloat())
        val vTop = mPosCtrl.viewToSourceY(0f)
        val vBottom = mPosCtrl.viewToSourceY(viewHeight.toFloat())
        return !(vLeft > tile.sRect!!.right || tile.sRect!!.left > vRight || vTop > tile.sRect!!.bottom || tile.sRect!!.top > vBottom)
    }

    private val viewWidth: Int
        private get() = width
    private val viewHeight: Int
        private get() = height
    /**
     * Called every frame from onDraw with the current animating state.
     */
    fun notifyMatrixChanged() {
        mOnMatrixChangeListener?.run {
            this.onMatrixChanged(isAnimating)
        }
    }

    /**
     * Starts decoding the given tile on the executor.
     */
    private fun loadTileTask(tile: Tile) {
        LoadTileTask(this, mRegionDecoder, tile).executeOnExecutor(mExecutor)
    }

    /**
     * A partial reset clears position, pending values, sample size, scratch, matrix, tiles, the
     * scale listener, and re-creates the gesture detector. A full reset also drops the preview
     * flag, zeroes the source size and clears isReady and mImageLoadedSent. mBitmap is kept either
     * way.
     */
    protected fun reset(fullReset: Boolean) {
        motionControl?.reset()
        mPosCtrl.reset()
        mPendingScale = 0f
        mSPendingCenter = null
        mFullImageSampleSize = 1
        mSatTemp = null
        displayMatrix.reset()
        if (fullReset) {
            // With a decoder running, release happens on a background thread through
            // ResetRegionDecoderRunnable. Otherwise the scale listener is re-armed, so the next zoom starts
            // region decoding.
            if (isRunRegionDecoding()) {
                ThreadUtil.postOnBgThread(ResetRegionDecoderRunnable(this))
            } else {
                readyRegionDecoding()
            }
            disablePreview()
            mSourceInfo.setSize(0, 0)
            isReady = false
            mImageLoadedSent = false
        }
        // Releases every tile bitmap before dropping the map.
        recycleTileMap()
        motionControl?.setGestureDetector(context)
        mScaleChangeListener = null

    }

    /**
     * Returns false without releasing anything while a scale listener is armed; otherwise releases
     * any decoder and returns true. An exception is logged and also reported as true, and
     * ignoreLoadTile is cleared on every path.
     */
    fun recycleRegionDecoder(): Boolean {
        try {
            if (mPosCtrl.getOnScaleChangeListener() == null) {
                if (mRegionDecoder != null) {
                    mRegionDecoder!!.recycle()
                    mRegionDecoder = null
                }
                return true
            }
            return false
        } catch (e: Exception) {
            Log.e(TAG, "recycleRegionDecoder failed. e=" + e.message)
            return true
        } finally {
            ignoreLoadTile = false
        }
    }

    /**
     * Does nothing when no map exists.
     */
    fun recycleTileMap() {
        mTileMap?.run {
            for ((_, tiles) in this) {
                for (tile in tiles) {
                    setTileInvisible(tile)
                }
            }
            mTileMap = null
        }
    }

    /**
     * Detaches the bitmap first, so it is never drawn again, then hands it, possibly null, to
     * BitmapUtils.putBitmap.
     */
    fun setTileInvisible(tile: Tile) {
        tile.visible = false
        val bitmap = tile.bitmap
        tile.bitmap = null
        BitmapUtils.putBitmap(bitmap)
    }

    /**
     * Maps the tile bitmap's four corners onto its view rectangle, rotated for the source
     * orientation. When the bitmap is as wide as the tile's file rectangle, the source corners are
     * inset by one pixel, e.g. a 256x256 bitmap uses (1,1),(255,1),(255,255),(1,255).
     */
    private fun updateMatrixForTile(tile: Tile) {
        displayMatrix.reset()
        val bitmap = tile.bitmap!!
        if (bitmap.width == tile.fileSRect!!.width()) {
            setMatrixArray(
                mSrcArray,
                1f,
                1f,
                (bitmap.width - 1).toFloat(),
                1f,
                (bitmap.width - 1).toFloat(),
                (bitmap.height - 1).toFloat(),
                1f,
                (bitmap.height - 1).toFloat()
            )
        } else {
            setMatrixArray(
                mSrcArray,
                0f,
                0f,
                bitmap.width.toFloat(),
                0f,
                bitmap.width.toFloat(),
                bitmap.height.toFloat(),
                0f,
                bitmap.height.toFloat()
            )
        }
        updateDstArrayWithRotation(mDstArray, tile, mSourceInfo.orientation)
        displayMatrix.setPolyToPoly(mSrcArray, 0, mDstArray, 0, 4)
    }

    /**
     * A preview is stretched to source size, e.g. a source 4000 wide, a preview 1000 wide and
     * scale 0.1 give 0.4, so it covers 400 pixels like the full image.
     */
    private fun updateMatrixForBitmap(bitmap: Bitmap?) {
        var scaleX: Float
        var scaleY: Float
        if (mBitmapIsPreview) {
            scaleX = mPosCtrl.scale * (mSourceInfo.getWidth(false).toFloat() / bitmap!!.width.toFloat())
            scaleY = mPosCtrl.scale * (mSourceInfo.getHeight(false).toFloat() / bitmap.height.toFloat())
        } else {
            scaleX = mPosCtrl.scale
            scaleY = mPosCtrl.scale
        }
        updateMatrix(scaleX, scaleY)
    }

    /**
     * Drawables are scaled with the current scale only, with no preview stretch.
     */
    private fun updateMatrixForDrawable() {
        updateMatrix(mPosCtrl.scale, mPosCtrl.scale)
    }

    /**
     * Scales, rotates about the origin, then translates. Rotation moves the image out of the
     * positive quadrant, e.g. 90 degrees maps (x,y) to (-y,x), so an extra shift of scale times
     * the non-full height brings it back.
     */
    private fun updateMatrix(scaleX: Float, scaleY: Float) {
        displayMatrix.reset()
        displayMatrix.postScale(scaleX, scaleY)
        displayMatrix.postRotate(mSourceInfo.orientation.toFloat())
        displayMatrix.postTranslate(mPosCtrl.getX(), mPosCtrl.getY())
        if (mSourceInfo.is180Degree()) {
            displayMatrix.postTranslate(
                mPosCtrl.scale * mSourceInfo.getWidth(false),
                mPosCtrl.scale * mSourceInfo.getHeight(false)
            )
        } else if (mSourceInfo.is90Degree()) {
            displayMatrix.postTranslate(mPosCtrl.scale * mSourceInfo.getHeight(false), 0f)
        } else if (mSourceInfo.is270Degree()) {
            displayMatrix.postTranslate(0f, mPosCtrl.scale * mSourceInfo.getWidth(false))
        }
    }

    /**
     * False while the view has no size or the source is not ready; drawing and preDraw stop early
     * then.
     */
    private val isSourceAndViewReady: Boolean
        private get() = viewWidth > 0 && viewHeight > 0 && mSourceInfo.isSourceReady

    /**
     * Example output: [#4,2,512x384] for four tiles at sample size 2 with 512x384 bitmaps.
     */
    private fun getTileInfo(
        numOfTiles: Int,
        sampleSize: Int,
        bitmap: Bitmap?
    ): String {
        return "[#" + numOfTiles + "," + sampleSize + "," + (if (bitmap != null) (bitmap.width.toString() + "x" + bitmap.height) else "0x0") + "]"
    }

    /**
     * Draws scale and position text, the tile summary for the current layer, the drawing bounds,
     * the crop rectangles, and any animation centers.
     */
    private fun drawDebugInfo(canvas: Canvas) {
        mDebugDecodingInfo?.init()
        val position = mPosCtrl.getPosition()
        if (position != null) {
            center?.let {
                mDebugDecodingInfo?.drawDebugText(
                    canvas,
                    mPosCtrl.scale, minScale(), maxScale, position, it, mSourceInfo.orientation
                )
            }
        }

        //Draw Tile
        val builderTile = StringBuilder(32)
        builderTile.append("Full")
            .append(getTileInfo(1, mFullImageSampleSize, mBitmap))
            .append(' ')
        if (mTileMap != null) {
            val mapDecodingSize = min(mFullImageSampleSize, calculateInSampleSize(mPosCtrl.scale))
            mTileMap!!.entries.stream().filter { it.key == mapDecodingSize }.findFirst()
                .ifPresent { entry: MutableMap.MutableEntry<Int, MutableList<Tile>>? ->
                    val tileBitmap: Bitmap? = entry!!.value.stream()
                        .filter { tile: Tile? -> tile!!.bitmap != null }
                        .findFirst()
                        .map { it!!.bitmap }
                        .orElse(null)
                    builderTile.append("Tile")
                        .append(
                            getTileInfo(
                                entry.value.size, mapDecodingSize, tileBitmap
                            )
                        )
                }
        }
        builderTile.append(" DataPos=").append(TAG.getTag())
        mDebugDecodingInfo?.drawDebug(canvas, builderTile.toString())
        val drawingRect = Rect()
        getDrawingRect(drawingRect)
        mDebugDecodingInfo?.drawDebugLine(canvas, drawingRect)

        //Draw View and Crop
        mDebugDecodingInfo?.drawDebugCropText(
            canvas, getCropRectOnImage(), getCropRectOnView(), mSourceInfo.getWidth(false), mSourceInfo.getHeight(false),
            mSourceInfo.orientation
        )

        //Draw Animation
        motionControl?.run {
            getScaleAnimation()?.run {
                mDebugDecodingInfo?.drawAnimCenterCircle(
                    canvas,
                    mPosCtrl.sourceToViewCoord(this@PhotoView.center)!!,
                    mPosCtrl.sourceToViewCoord(targetSCenter)!!,
                    mPosCtrl.sourceToViewCoord(targetSCenter)!!,
                    viewWidth, viewHeight
                )
            }
            getVCenterStart()?.run {
                mDebugDecodingInfo?.drawVCenterCircle(canvas, this)
            }
        }
        mDebugDecodingInfo?.resetDebugLinePaint()
    }

    /**
     * True for a non-preview bitmap, or when every base-layer tile is loaded; a tile map without a
     * base entry also counts as ready.
     */
    fun isBaseLayerReady(): Boolean {
        if (mBitmap != null && !mBitmapIsPreview) {
            return true
        } else if (mTileMap != null) {
            for ((key, loadingTiles) in mTileMap!!) {
                if (key == mFullImageSampleSize) {
                    for (tile in loadingTiles) {
                        if (tile.loading || tile.bitmap == null) {
                            return false
                        }
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Any bitmap, preview included, counts as content. On the first ready transition preDraw runs
     * before isReady is set.
     */
    private fun checkReady(): Boolean {
        val ready = isSourceAndViewReady && (mBitmap != null || isBaseLayerReady())
        if (!isReady && ready) {
            preDraw()
            isReady = true
        }
        return ready
    }

    /**
     * Only a complete base layer counts here, so a preview alone never sets mImageLoadedSent.
     */
    private fun checkImageLoaded(): Boolean {
        val imageLoaded = isBaseLayerReady()
        if (!mImageLoadedSent && imageLoaded) {
            preDraw()
            mImageLoadedSent = true
        }
        return imageLoaded
    }

    /**
     * The bitmap paint is created once with anti-aliasing, filtering and dithering.
     */
    private fun createPaints() {
        if (mBitmapPaint == null) {
            mBitmapPaint = Paint().also {
                it.isAntiAlias = true
                it.isFilterBitmap = true
                it.isDither = true
            }
        }
        mDebugDecodingInfo?.createPaints()
    }

    /**
     * Synchronized with the tile callbacks. Fitting a zero-scale scratch stores the fit scale in
     * mSatTemp; then all base tiles are queued, and the visible tiles of the current layer follow.
     */
    @Synchronized
    fun initBaseLayer(maxTileDimensions: Point) {
        mSatTemp = ScaleAndTranslate(0f, PointF(0f, 0f)).also {
            fitToBounds(true, it)
        }
        Log.d(TAG, "initBaseLayer {$mFullImageSampleSize}")
        initTileMap(maxTileDimensions)
        mTileMap!![mFullImageSampleSize]?.let {
            for (baseTile in it) {
                loadTileTask(baseTile)
            }
        }
        refreshRequiredTiles(true)
    }

    /**
     * A pending center becomes the translation that puts that source point at the view center,
     * e.g. view 400x400, scale 0.1, center (2000,1500) gives (0,50); the result is then fitted and
     * tiles refreshed. A final fit always runs.
     */
    private fun preDraw() {
        if (!isSourceAndViewReady) {
            return
        }

        // If waiting to translate to new center position, set translate now
        if (mSPendingCenter != null && mPendingScale != null) {
            if (!mBlockPendingScale) {
                mPosCtrl.scale = mPendingScale!!
            }

            if (mPosCtrl.getPosition() == null) {
                mPosCtrl.init()
            }
            mPosCtrl.setPosition(
                viewWidth / 2f - mPosCtrl.scale * mSPendingCenter!!.x, viewHeight / 2f - mPosCtrl.scale * mSPendingCenter!!.y
            )

            mSPendingCenter = null
            mPendingScale = null
            fitToBounds(true)

            // Update tiles
            refreshRequiredTiles(true)
        }

        fitToBounds(mHorizontalDisplayChanged)
        mHorizontalDisplayChanged = false
    }

    /**
     * Zooms by a factor about the current source center, e.g. 2 doubles the scale; nothing happens
     * without a center or motion control.
     */
    fun setScaleRelative(scale: Float) {
        center?.let {
            motionControl?.zoom(mPosCtrl.scale * scale, it)
        }
    }

    fun setScaleRatio(scale: Float) {}
    /**
     * Only maxScale is applied here; fitToBounds then raises a too-small scale to the minimum.
     */
    fun setScale(scale: Float) {
        mPosCtrl.scale = min(maxScale, scale)
        fitToBounds(true)
        refreshRequiredTiles(true)
    }

    /**
     * Sets the translation directly, without fitting it to bounds.
     */
    fun setPosition(position: PointF?) {
        mPosCtrl.setPosition(position)
    }

    /**
     * Source point under the view center, or null when mPosCtrl cannot convert.
     */
    private val center: PointF?
        private get() {
            val viewCenterX = viewWidth / 2f
            val viewCenterY = viewHeight / 2f
            return mPosCtrl.viewToSourceCoord(viewCenterX, viewCenterY)
        }

    fun getCurrentScale(): Float {
        return mPosCtrl.scale
    }

    fun getScaledPosition(): PointF? {
        return mPosCtrl.getPosition()
    }

    /**
     * True while a touch is active on a zoomed image or a scale animation runs.
     */
    private val isAnimating: Boolean
        get() {
            motionControl?.run {
                return ((maxTouchCount > 0 && !isMinScale) || getScaleAnimation() != null)
            }
            return false
        }

    /* Basic values */
    val isMinScale: Boolean
        get() = mPosCtrl.scale <= minScale()

    /**
     * Returns the minimum allowed scale.
     */
    fun minScale(): Float {
        val vPadding = paddingBottom + paddingTop
        val hPadding = paddingLeft + paddingRight
        val fitScale = ((viewWidth - hPadding) / mSourceInfo.getWidth(true).toFloat()).coerceAtMost(((viewHeight - vPadding) / mSourceInfo.getHeight(true).toFloat()).toFloat())
        return fitScale.coerceAtMost(maxScale)
    }

    /**
     * Clamps the given scale between the minimum and maximum allowed scale.
     */
    fun limitedScale(targetScale: Float): Float {
        return min(maxScale, max(minScale(), targetScale))
    }

    /**
     * 1 at minimum scale, 0.5 when zoomed to twice the minimum.
     */
    fun getScaleRatio(): Float {
        return minScale() / mPosCtrl.scale
    }

    fun getSourceWidth(): Int {
        return mSourceInfo.getWidth(true)
    }

    fun getSourceHeight(): Int {
        return mSourceInfo.getHeight(true)
    }

    /**
     * Starts decoder setup only once, when no decoder exists and the source supports region
     * decoding.
     */
    fun initTileTask() {
        if (mRegionDecoder == null && mSourceInfo.isSupportRegionDecoding) {
            val startTime = System.currentTimeMillis()
            SimpleThreadPool.execute(InitTileRunnable(this, startTime))
        }
    }

    /**
     * Null disarms the listener, so later scale changes stop triggering region decoding.
     */
    private fun setOnScaleChangeListener(set: Boolean) {
        mPosCtrl.setOnScaleChangeListener(
            if (set) {
                PhotoViewPositionControl.OnScaleChangeListener { value: Float -> onScaleChanged(value) }
            } else {
                null
            }
        )
    }

    /**
     * Acts only above the fit scale: starts region decoding, disarms itself, and calls the
     * one-shot listener if a bitmap exists.
     */
    private fun onScaleChanged(value: Float) {
        if (value > limitedScale(0f)) {
            tryRegionDecoding()
            setOnScaleChangeListener(false)
            if (mScaleChangeListener != null && mBitmap != null) {
                mScaleChangeListener!!.accept(this, value)
            }
            mScaleChangeListener = null
        }
    }

    /**
     * Nothing is tiled when the computed base sample size is 1. If the file header reports a size
     * different from the known non-full size, the header size wins.
     */
    fun tryRegionDecoding() {
        if (!mSourceInfo.isAvailable()) {
            return
        }
        // try Region Decoder
        val bitmapOptions = mSourceInfo.createBitmapOptions()
        mFullImageSampleSize = BitmapUtils.calculateInSampleSizeLower(
            bitmapOptions, 480, 480
        )
        if (mFullImageSampleSize == 1) {
            Log.d(TAG, "tryRegionDecoding skip {1}")
            return
        }

        // check size
        if (mSourceInfo.isSourceReady && hasDifferentSize(
                false,
                bitmapOptions.outWidth,
                bitmapOptions.outHeight
            )
        ) {
            Log.w(
                TAG, "tryRegionDecoding wrong size {" + bitmapOptions.outWidth.toString() + "x" + bitmapOptions.outHeight
                    .toString() + "," + mFullImageSampleSize
                    .toString() + "," + mSourceInfo.getWidth().toString() + "x" + mSourceInfo.getHeight().toString() + "}"
            )
            mSourceInfo.setSize(bitmapOptions.outWidth, bitmapOptions.outHeight)
        }

        // initialize region decoder
        initTileTask()
    }

    /**
     * Without a bitmap the flag is left as it is.
     */
    private fun disablePreview() {
        if (mBitmap != null) {
            mBitmapIsPreview = false
        }
    }

    /**
     * Accepted only when no bitmap is held and loading has not finished; reset does not clear
     * mBitmap, so a bitmap left from earlier makes this skip.
     */
    protected fun onPreviewLoaded(bitmap: Bitmap) {
        if (mBitmap == null && !mImageLoadedSent) {
            mBitmap = bitmap
            mBitmapIsPreview = true
            if (checkReady()) {
                invalidate()
                requestLayout()
            }
        } else {
            Log.e(TAG, "onPreviewLoaded skip {" + (mBitmap != null) + "," + mImageLoadedSent + "}")
        }
    }

    /**
     * Canvas limits on bitmap size cap the decoded tile size in initTileMap.
     */
    @Suppress("NAME_SHADOWING")
    private fun getMaxBitmapDimensions(canvas: Canvas): Point {
        return Point(
            Math.min(canvas.maximumBitmapWidth, Int.MAX_VALUE),
            Math.min(canvas.maximumBitmapHeight, Int.MAX_VALUE)
        )
    }

    /**
     * Example: average 300 dpi with value 320 stores 300, so the factor in calculateInSampleSize
     * is 1; average 400 stores 320, a factor of 0.8.
     */
    private fun setMinimumTileDpi(metrics: DisplayMetrics, value: Int) {
        val averageDpi = (metrics.xdpi + metrics.ydpi) / 2
        mMinimumTileDpi = min(averageDpi, value.toFloat()).toInt()
    }

    fun onFling(isHorizontal: Boolean) {
        mOnFlingListener?.run {
            onFling(isHorizontal)
        }
    }

    fun onLongPress() {
        mOnLongPressListener?.run {
            onLongPress()
        }
    }

    fun finishHorizontalEdges() {
        mViewEdges.finishHorizontalEdges()
    }

    fun finishVerticalEdges() {
        mViewEdges.finishVerticalEdges()
    }

    /**
     * Resets fully, then drops the bitmap; mDrawable is kept.
     */
    fun clearBitmap() {
        reset(true)
        mBitmap = null
    }

    /**
     * Scale and translation pair used as scratch input and output by fitToBounds.
     */
    data class ScaleAndTranslate(var scale: Float, val vTranslate: PointF)

    /**
     * sRect is the source region in display orientation, vRect its on-screen rectangle recomputed
     * every frame, and fileSRect a copy of sRect; bitmap stays null until decoded.
     */
    class Tile {
        var sRect: Rect? = null
        var vRect: Rect? = null
        var fileSRect: Rect? = null
        var sampleSize = 0
        var bitmap: Bitmap? = null
        var loading = false
        var visible = false
        /**
         * Example: Tile{VlB,2,0,512} is visible, not loading, with a bitmap, at sample size 2,
         * origin (0,512).
         */
        override fun toString(): String {
            return "Tile{" + (if (visible) 'V' else 'v') + (if (loading) 'L' else 'l') + (if (bitmap != null) 'B' else 'b') + "," + sampleSize + "," + sRect!!.left + "," + sRect!!.top + "}"
        }
    }

    /**
     * Summary for logs: bitmap, preview flag, scale, view size, display rectangle and matrix.
     */
    override fun toString(): String {
        return Logger.varsToString(this) +
                "{" + "mBitmap=" + mBitmap +
                ", mBitmapIsPreview=" + mBitmapIsPreview +
                ", mScale=" + (mPosCtrl?.let { "y:" + mPosCtrl!!.scale } ?: "n") +
                ", size=" + "(" + width + "," + height + ")" +
                ", bound=" + getDisplayRect() +
                ", mMatrix=" + displayMatrix +
                '}'
    }

    /**
     * Changes the tag used by every later log line and the debug overlay.
     */
    fun setLogTag(tag: Int?) {
        TAG.setTag(tag)
    }

    companion object {
        /**
         * Lists the view rectangle's corners in the order that matches the bitmap's corners after
         * rotation; at 90 degrees the bitmap's top-left lands on the top-right. Orientations other
         * than 0, 90, 180 and 270 leave the array unchanged.
         */
        fun updateDstArrayWithRotation(dstArray: FloatArray, tile: Tile, sOrientation: Int) {
            if (sOrientation == 0) {
                setMatrixArray(
                    dstArray,
                    tile.vRect!!.left.toFloat(),
                    tile.vRect!!.top.toFloat(),
                    tile.vRect!!.right.toFloat(),
                    tile.vRect!!.top.toFloat(),
                    tile.vRect!!.right.toFloat(),
                    tile.vRect!!.bottom.toFloat(),
                    tile.vRect!!.left.toFloat(),
                    tile.vRect!!.bottom.toFloat()
                )
            } else if (sOrientation == 90) {
                setMatrixArray(
                    dstArray,
                    tile.vRect!!.right.toFloat(),
                    tile.vRect!!.top.toFloat(),
                    tile.vRect!!.right.toFloat(),
                    tile.vRect!!.bottom.toFloat(),
                    tile.vRect!!.left.toFloat(),
                    tile.vRect!!.bottom.toFloat(),
                    tile.vRect!!.left.toFloat(),
                    tile.vRect!!.top.toFloat()
                )
            } else if (sOrientation == 180) {
                setMatrixArray(
                    dstArray,
                    tile.vRect!!.right.toFloat(),
                    tile.vRect!!.bottom.toFloat(),
                    tile.vRect!!.left.toFloat(),
                    tile.vRect!!.bottom.toFloat(),
                    tile.vRect!!.left.toFloat(),
                    tile.vRect!!.top.toFloat(),
                    tile.vRect!!.right.toFloat(),
                    tile.vRect!!.top.toFloat()
                )
            } else if (sOrientation == 270) {
                setMatrixArray(
                    dstArray,
                    tile.vRect!!.left.toFloat(),
                    tile.vRect!!.bottom.toFloat(),
                    tile.vRect!!.left.toFloat(),
                    tile.vRect!!.top.toFloat(),
                    tile.vRect!!.right.toFloat(),
                    tile.vRect!!.top.toFloat(),
                    tile.vRect!!.right.toFloat(),
                    tile.vRect!!.bottom.toFloat()
                )
            }
        }

        /**
         * Packs four points into eight floats in x,y order.
         */
        fun setMatrixArray(
            array: FloatArray,
            x0: Float,
            y0: Float,
            x1: Float,
            y1: Float,
            x2: Float,
            y2: Float,
            x3: Float,
            y3: Float
        ) {
            array[0] = x0
            array[1] = y0
            array[2] = x1
            array[3] = y1
            array[4] = x2
            array[5] = y2
            array[6] = x3
            array[7] = y3
        }
    }
}
