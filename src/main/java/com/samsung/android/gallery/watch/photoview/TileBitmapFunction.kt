/*
 * Maps each tile to its bitmap field, which may be null, as a java.util.function.Function.
 */
package com.samsung.android.gallery.watch.photoview

import android.graphics.Bitmap
import java.util.function.Function

internal object TileBitmapFunction: Function<PhotoView.Tile, Bitmap?> {
    override fun apply(t : PhotoView.Tile): Bitmap? {
        return t.bitmap
    }
}
