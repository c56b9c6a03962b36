/*
 * Decoder link for items that are not uri items: it reads the image bounds from the item's path,
 * picks a power-of-two sample size from them and the kind's lowerBound, and decodes the file.
 */
package com.samsung.android.gallery.watch.thumbnail.logic

import android.graphics.Bitmap
import com.samsung.android.gallery.watch.graphics.BitmapOptions
import com.samsung.android.gallery.watch.graphics.ImageDecoder
import com.samsung.android.gallery.watch.thumbnail.type.ReqInfo
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailInterface

/**
 * Decodes the thumbnail of a file on the watch from its path.
 */
class LocalThumbnailLoaderImpl : AbsThumbnailLoaderImpl() {
    override fun support(item: ThumbnailInterface): Boolean = !item.isUriItem

    override fun loadInternal(req: ReqInfo, item: ThumbnailInterface, kind: ThumbKind): Bitmap? {
        // A missing path or non-positive bounds end the load with null before any decode.
        val path = item.path ?: return null
        val options = BitmapOptions(path)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        options.inSampleSize = getInSampleSize(kind, options.outWidth, options.outHeight, kind.lowerBound())
        req.mDecodeInfo = "from file"
        return ImageDecoder.decodeFile(path, options)
    }
}
