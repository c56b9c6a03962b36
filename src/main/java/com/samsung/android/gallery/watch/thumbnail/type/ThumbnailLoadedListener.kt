/*
 * Callback that receives a loaded bitmap with its key and kind, each nullable.
 */
package com.samsung.android.gallery.watch.thumbnail.type

import android.graphics.Bitmap

fun interface ThumbnailLoadedListener {
    fun onLoaded(bitmap: Bitmap?, item: UniqueKey?, thumbKind: ThumbKind?)
}
