/*
 * Hands a freshly created region decoder, with the width and height it reports, to the view's
 * onTilesInitialized.
 */
package com.samsung.android.gallery.watch.photoview

import com.samsung.android.gallery.watch.graphics.ImageRegionDecoder

internal class InitTileDecoderRunnable(private val owner: InitTileRunnable, private val decoder : ImageRegionDecoder) : Runnable {
    override fun run() {
        owner.view.onTilesInitialized(decoder, decoder.width, decoder.height)
    }
}
