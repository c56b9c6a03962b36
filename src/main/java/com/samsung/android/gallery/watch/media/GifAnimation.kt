package com.samsung.android.gallery.watch.media

import android.graphics.Bitmap
import com.obrovio.agifDecoder.QuramAGIFDecoder
import com.samsung.android.gallery.support.utils.Log

/**
 * Plays a GIF decoded by QuramAGIFDecoder on its own thread: each frame is decoded into one of two
 * bitmaps in turn, handed to the update listener, and held for the frame's delay. A null decoder
 * (the file could not be opened) gives an animation that never plays.
 */
class GifAnimation(private val mDecoder: QuramAGIFDecoder?) {
    fun interface AnimationFrameUpdateListener {
        fun onAnimationFrameUpdated(bitmap: Bitmap)
    }

    fun interface AnimationFrameStartListener {
        fun onAnimationFrameStarted()
    }

    private val mLock = Any()
    private val mFrames = arrayOfNulls<Bitmap>(2)
    private var mThread: Thread? = null
    private var mUpdateListener: AnimationFrameUpdateListener? = null
    private var mStartListener: AnimationFrameStartListener? = null
    @Volatile
    private var mReleased = false

    val isAnimation: Boolean
        get() = mDecoder != null && !mReleased && mDecoder.numOfFrame > 1

    fun setAnimationFrameUpdateListener(listener: AnimationFrameUpdateListener?) {
        mUpdateListener = listener
    }

    fun setAnimationFrameStartListener(listener: AnimationFrameStartListener?) {
        mStartListener = listener
    }

    @Synchronized
    fun start() {
        if (mThread == null && isAnimation) {
            mThread = Thread({ play() }, TAG).also { it.start() }
        }
    }

    @Synchronized
    fun stop() {
        mThread?.interrupt()
        mThread = null
    }

    fun release() {
        stop()
        synchronized(mLock) {
            if (!mReleased) {
                mReleased = true
                mDecoder?.finish()
                mFrames.forEach { it?.recycle() }
            }
        }
    }

    private fun play() {
        var index = 0
        var first = true
        try {
            while (!Thread.currentThread().isInterrupted) {
                val frame: Bitmap
                val delay: Int
                synchronized(mLock) {
                    if (mReleased) {
                        return
                    }
                    frame = mFrames[index] ?: Bitmap.createBitmap(mDecoder!!.width, mDecoder.height, Bitmap.Config.ARGB_8888)
                        .also { mFrames[index] = it }
                    if (mDecoder!!.decodeFrame(frame) == 0) {
                        Log.e(TAG, "decodeFrame failed")
                        return
                    }
                    delay = mDecoder.delay
                }
                mUpdateListener?.onAnimationFrameUpdated(frame)
                if (first) {
                    first = false
                    mStartListener?.onAnimationFrameStarted()
                }
                index = 1 - index
                // Like browsers, a delay of 10 ms or less plays at 100 ms.
                Thread.sleep(if (delay <= 10) 100L else delay.toLong())
            }
        } catch (e: InterruptedException) {
            // stopped
        }
    }

    companion object {
        private const val TAG = "GifAnimation"
    }
}
