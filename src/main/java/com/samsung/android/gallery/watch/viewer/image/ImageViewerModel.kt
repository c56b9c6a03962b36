package com.samsung.android.gallery.watch.viewer.image

import com.samsung.android.gallery.watch.viewer.abstraction.ContentViewerModel

/**
 * Left open so viewer models such as GifViewerModel can extend it.
 */
open class ImageViewerModel : ContentViewerModel()
