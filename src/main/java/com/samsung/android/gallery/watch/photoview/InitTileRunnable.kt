/*
 * Creates a region decoder for the view's current source and passes it back through view.post as
 * an InitTileDecoderRunnable. It skips when the view has no context or the source is unavailable.
 */
package com.samsung.android.gallery.watch.photoview

import com.samsung.android.gallery.support.utils.Log

internal class InitTileRunnable(val view : PhotoView, private val elapsed : Long) : Runnable {
    override fun run() {
        if (view.context == null || !view.mSourceInfo.isAvailable()) {
            Log.w(view.TAG, "initTileTask skip")
            return
        }
        val decoder = view.mSourceInfo.createRegionDecoder()
        if (decoder != null) {
            view.post(InitTileDecoderRunnable(this, decoder))
        }
        // Logs whether a decoder was made, plus the milliseconds since elapsed.
        Log.d(view.TAG, "initTileTask {" + (decoder != null) + "} +" + (System.currentTimeMillis() - elapsed))
    }
}
