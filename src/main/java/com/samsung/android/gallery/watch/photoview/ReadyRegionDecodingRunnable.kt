/*
 * Calls readyRegionDecoding on the view held by its ResetRegionDecoderRunnable owner.
 */
package com.samsung.android.gallery.watch.photoview

internal class ReadyRegionDecodingRunnable(private val owner: ResetRegionDecoderRunnable) : Runnable {
    override fun run() {
        owner.view.readyRegionDecoding()
    }
}
