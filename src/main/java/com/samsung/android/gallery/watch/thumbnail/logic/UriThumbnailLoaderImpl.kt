/*
 * Decoder link for uri items. It opens the item's path as a uri through the app's content resolver
 * and reads the image info into the item from the buffered stream. It then sizes the decode from
 * the item's updated width and height and decodes from that same stream.
 */
package com.samsung.android.gallery.watch.thumbnail.logic

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.graphics.BitmapOptions
import com.samsung.android.gallery.watch.thumbnail.type.ReqInfo
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailInterface
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailUtil
import java.io.IOException

/**
 * Decodes the thumbnail of a content or file uri; its size and EXIF orientation are read into the
 * item first, as no media row gives them.
 */
class UriThumbnailLoaderImpl : AbsThumbnailLoaderImpl() {
    override fun support(item: ThumbnailInterface): Boolean = item.isUriItem

    override fun loadInternal(req: ReqInfo, item: ThumbnailInterface, kind: ThumbKind): Bitmap? {
        // The result is null with no app context, no path, or a resolver that gives no stream; the
        // return inside the argument leaves loadInternal itself.
        val context = AppResources.getContext() ?: return null
        return try {
            // use closes the buffered stream on every way out of the block, including a thrown
            // exception.
            context.contentResolver.openInputStream(Uri.parse(item.path ?: return null))?.buffered()?.use {
                ThumbnailUtil.updateImageInfo(item, it)
                val options = BitmapOptions(item.width, item.height)
                options.inSampleSize = getInSampleSize(kind, item.width, item.height, kind.lowerBound())
                req.mDecodeInfo = "from uri"
                BitmapFactory.decodeStream(it, null, options)
            }
        } catch (e: IOException) {
            Log.e("UriThumbnailLoaderImpl", "load failed. e=" + e.message)
            null
        } catch (e: SecurityException) {
            Log.e("UriThumbnailLoaderImpl", "load failed. e=" + e.message)
            null
        }
    }
}
