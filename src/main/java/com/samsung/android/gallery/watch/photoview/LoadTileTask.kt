/*
 * Decodes one tile's image region as an AsyncTask and gives the resulting bitmap to the tile and
 * the view. The view, decoder and tile are held only through weak references, so any of them may
 * be collected mid-task, and the decode then returns null. The decode is checked twice by
 * tryToDecodeRegion, once without the lock and once inside view.decoderLock. The tile's loading
 * flag is set at construction and cleared on each early return and in onPostExecute.
 */
package com.samsung.android.gallery.watch.photoview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.graphics.ImageRegionDecoder
import java.lang.ref.WeakReference

class LoadTileTask(view : PhotoView, decoder : ImageRegionDecoder?, tile : PhotoView.Tile) : AsyncTask<Void, Void, Bitmap?>() {
    private val TAG = LoadTileTask::class.java.simpleName
    /**
     * Weak references keep the task from holding these objects alive, and each getter below may
     * return null.
     */
    private val mViewRef: WeakReference<PhotoView> = WeakReference(view)
    private val mRegionDecoderRef : WeakReference<ImageRegionDecoder> = WeakReference(decoder)
    private val mTileRef : WeakReference<PhotoView.Tile> = WeakReference(tile)

    /**
     * Set here rather than in doInBackground, so the tile reads as loading from the moment the
     * task is constructed.
     */
    init {
        tile.loading = true
    }

    override fun doInBackground(vararg params: Void): Bitmap? {
        return decodeRegion(tile)
    }

    private fun decodeRegion(tile: PhotoView.Tile?): Bitmap? {
        if (tile == null) {
            Log.w(TAG, "decodeRegion failed. null tile")
            return null
        }

        val startTime = System.currentTimeMillis()
        try {
            val view = photoView
            val decoder = regionDecoder
            // A cheap check made before waiting on decoderLock, so a tile that is hidden or
            // already abandoned doesn't queue for the lock.
            if (!tryToDecodeRegion(view, decoder, tile)) {
                tile.loading = false
                return null
            }
            synchronized(view!!.decoderLock) {
                // re-check under the lock, the state may have changed while waiting
                if (!tryToDecodeRegion(view, decoder, tile)) {
                    tile.loading = false
                    return null
                }
                fileSRect(view, tile)
                val options = BitmapFactory.Options()
                // For example, a sampleSize of 4 decodes the region at a quarter of its width and
                // height.
                options.inSampleSize = tile.sampleSize
                return decoder!!.decodeRegion(tile.fileSRect, options)
            }
        } catch (e: Exception) {
            Log.e(TAG, "decodeRegion failed. e=" + e.message)
        } finally {
            Log.d(TAG, "decodeRegion " + tile + " +" + (System.currentTimeMillis() - startTime))
        }
        return null
    }

    /**
     * Converts tile.sRect into tile.fileSRect through the view. For example, (0,0,256,256) grows
     * to (-1,-1,257,257).
     */
    fun fileSRect(view : PhotoView, tile : PhotoView.Tile) {
        view.fileSRect(tile.sRect, tile.fileSRect)
        tile.fileSRect!!.inset(-1, -1) // grow the region by one pixel on each side
    }

    /**
     * Runs on the UI thread. The view is notified only when the view, the tile and the bitmap all
     * exist. If only the tile exists, its loading flag is just reset.
     */
    override fun onPostExecute(bitmap : Bitmap?) {
        val view = photoView
        val tile = this.tile
        if (view != null && tile != null && bitmap != null) {
            tile.bitmap = bitmap
            tile.loading = false
            view.onTileLoaded()
        } else if (tile != null) {
            tile.loading = false
        }
    }

    /**
     * Returns false if the view is gone or has ignoreLoadTile set, the tile is gone or not
     * visible, or the decoder is missing or recycled.
     */
    private fun tryToDecodeRegion(view : PhotoView?, decoder : ImageRegionDecoder?, tile : PhotoView.Tile?) : Boolean {
        return if (view == null || view.ignoreLoadTile || tile == null || !tile.visible || decoder == null
                || decoder.isRecycled) {
            false
        } else true
    }

    val photoView : PhotoView?
        get() = mViewRef.get()

    private val regionDecoder : ImageRegionDecoder?
        get() = mRegionDecoderRef.get()

    val tile : PhotoView.Tile?
        get() = mTileRef.get()
}
