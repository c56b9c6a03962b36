/*
 * Recycles the view's region decoder. Only if that returns true, it posts readyRegionDecoding
 * through ThreadUtil.postOnUiThread.
 */
package com.samsung.android.gallery.watch.photoview

import com.samsung.android.gallery.support.utils.ThreadUtil

internal class ResetRegionDecoderRunnable(val view : PhotoView) : Runnable {
    override fun run() {
        if (view.recycleRegionDecoder()) {
            ThreadUtil.postOnUiThread(ReadyRegionDecodingRunnable(this))
        }
    }
}
