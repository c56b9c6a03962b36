package com.samsung.android.gallery.watch.media

import android.content.Context
import android.net.Uri
import com.obrovio.agifDecoder.QuramAGIFDecoder
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.data.MediaItem

object GifAnimationFactory {
    private const val TAG = "GifAnimationFactory"

    /**
     * Opens the item's file, or its content:// or file:// uri, with QuramAGIFDecoder. When that
     * fails (no file, or no decoder library), the animation returned never plays.
     */
    fun getDecodedGifAnimation(context: Context, item: MediaItem): GifAnimation {
        val path = item.path
        return try {
            val decoder = if (path != null && (path.startsWith("content://") || path.startsWith("file://"))) {
                context.contentResolver.openInputStream(Uri.parse(path)).use { QuramAGIFDecoder(it) }
            } else {
                QuramAGIFDecoder(path)
            }
            GifAnimation(if (decoder.numOfFrame > 0) decoder else null)
        } catch (e: Throwable) {
            Log.e(TAG, "getDecodedGifAnimation failed. e=$e")
            GifAnimation(null)
        }
    }
}
