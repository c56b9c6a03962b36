/*
 * Accepts only tiles whose bitmap field is not null.
 */
package com.samsung.android.gallery.watch.photoview

import java.util.function.Predicate

internal object TileHasBitmapPredicate: Predicate<PhotoView.Tile> {
    override fun test(t : PhotoView.Tile): Boolean {
        return t.bitmap != null
    }
}
