/*
 * Viewer callbacks for GIF frames; frame-start is optional and does nothing by default.
 */
package com.samsung.android.gallery.watch.viewer.gif2

import android.graphics.Bitmap

import com.samsung.android.gallery.watch.viewer.image.IImageViewerView

interface IGifViewerView2 : IImageViewerView {
    fun onAnimationFrameStarted() {
    }

    fun onAnimationFrameUpdated(bitmap: Bitmap)
}
