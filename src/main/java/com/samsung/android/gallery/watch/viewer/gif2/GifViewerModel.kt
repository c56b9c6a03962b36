/*
 * Image viewer model used unchanged as the GIF viewer's model type.
 */
package com.samsung.android.gallery.watch.viewer.gif2

import com.samsung.android.gallery.watch.viewer.image.ImageViewerModel

class GifViewerModel : ImageViewerModel()
