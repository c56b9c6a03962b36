/*
 * Plays an animated GIF for a viewer page. Slide-in and resume queue playMovie on a background
 * thread. It decodes the item once and keeps the animation only if the model still holds the same
 * item, then starts it while the page is slid in. Slide-out and pause stop it, and recycling
 * releases it. mMovie is assigned and cleared only under the presenter's lock.
 */
package com.samsung.android.gallery.watch.viewer.gif2

import android.graphics.Bitmap

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.media.GifAnimation
import com.samsung.android.gallery.watch.media.GifAnimationFactory
import com.samsung.android.gallery.watch.viewer.image.ImageViewerPresenter

class GifViewerPresenter2(bb: Blackboard, view: IGifViewerView2) :
    ImageViewerPresenter<IGifViewerView2, GifViewerModel>(bb, view) {

    /**
     * Null until playMovie keeps a decoded animation, and null again after onViewRecycled releases
     * it.
     */
    private var mMovie: GifAnimation? = null

    override fun createModel(): GifViewerModel {
        return GifViewerModel()
    }

    override fun onResume() {
        super.onResume()
        if (isSlidedIn) {
            // Playback starts 500 ms after resume, and only if the page was slid in at resume
            // time.
            ThreadUtil.postOnBgThreadDelayed({ playMovie() }, 500)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isSlidedIn) {
            stopMovie()
        }
    }

    /**
     * The animation is released before the base cleanup so a rebound holder decodes its own item.
     * Synchronized with playMovie, so a decode that ends meanwhile sees the item cleared.
     */
    @Synchronized
    override fun onViewRecycled() {
        releaseMovie()
        super.onViewRecycled()
    }

    override fun onSlideIn() {
        super.onSlideIn()
        ThreadUtil.postOnBgThread({ playMovie() })
    }

    override fun onSlideOut() {
        super.onSlideOut()
        stopMovie()
    }

    /**
     * Decoding runs outside the lock, so stop and recycle can run meanwhile. When mMovie is
     * already set, only the start step runs.
     */
    private fun playMovie() {
        if (mMovie == null) {
            val item = mModel.getMediaItem() ?: return
            val movie = decodeMovie(item)
            if (movie == null) {
                return
            }
            synchronized(this) {
                // The holder may have been recycled or rebound while decoding ran.
                if (mModel.getMediaItem() !== item) {
                    movie.release()
                    return
                }
                mMovie = movie
            }
        }
        // isSlidedIn is checked again after decoding, since the page may have slid out while it
        // ran.
        if (isSlidedIn) {
            startMovie()
        }
    }

    private fun decodeMovie(item: MediaItem): GifAnimation {
        val movie = GifAnimationFactory.getDecodedGifAnimation(AppResources.getContext()!!, item)
        movie.setAnimationFrameUpdateListener { bitmap -> mView.onAnimationFrameUpdated(bitmap) }
        // Frame-start is forwarded only while the presenter holds an animation in mMovie.
        movie.setAnimationFrameStartListener {
            if (mMovie != null) {
                mView.onAnimationFrameStarted()
            }
        }
        return movie
    }

    @Synchronized
    private fun startMovie() {
        // Start is skipped when nothing is kept, the file is not animated, or the shown bitmap is
        // the broken-image bitmap.
        if (!isMovieAvailable) {
            Log.e(TAG, "startMovie skipped")
            return
        }
        mMovie?.start()
    }

    @Synchronized
    private fun stopMovie() {
        mMovie?.stop()
    }

    private fun releaseMovie() {
        mMovie?.release()
        mMovie = null
    }

    private val isMovieAvailable: Boolean
        get() = mMovie != null && mMovie!!.isAnimation && (currentBitmap != getBrokenBitmap())

    /**
     * The preview is used only while no original image is set.
     */
    private val currentBitmap: Bitmap?
        get() = if (mModel.originalImage == null) mModel.previewImage else mModel.originalImage
}
