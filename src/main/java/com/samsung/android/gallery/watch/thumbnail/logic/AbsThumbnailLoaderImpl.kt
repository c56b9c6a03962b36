/*
 * Chain of thumbnail decoders. load skips requests with no item or a video item. Otherwise the
 * first link whose support accepts the item decodes it through loadInternal, and any other link
 * passes the request to the next one; the result is null when no link accepts. Links are joined
 * with setNext, and clear walks the whole chain.
 */
package com.samsung.android.gallery.watch.thumbnail.logic

import android.graphics.Bitmap
import com.samsung.android.gallery.support.utils.chain.Chain
import com.samsung.android.gallery.watch.thumbnail.type.ReqInfo
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailInterface

/**
 * A link of the thumbnail loader chain: it decodes the items it supports and hands the others on.
 */
abstract class AbsThumbnailLoaderImpl : Chain<AbsThumbnailLoaderImpl> {
    private var mNext: AbsThumbnailLoaderImpl? = null

    override fun setNext(chain: AbsThumbnailLoaderImpl?) {
        mNext = chain
    }

    protected abstract fun support(item: ThumbnailInterface): Boolean

    protected abstract fun loadInternal(req: ReqInfo, item: ThumbnailInterface, kind: ThumbKind): Bitmap?

    fun load(req: ReqInfo, kind: ThumbKind): Bitmap? {
        val item = req.item ?: return null
        if (item.isVideo) return null
        return if (support(item)) loadInternal(req, item, kind) else mNext?.load(req, kind)
    }

    /**
     * The largest power of two that keeps the shorter decoded side at or above lowerBound.
     */
    fun getInSampleSize(kind: ThumbKind, outWidth: Int, outHeight: Int, lowerBound: Int): Int {
        // Example: for 4000x3000 with lowerBound 500, the short side is 3000. 1500 and 750 stay at
        // or above 500 but 375 does not, so the result is 4. A short side already below the bound
        // gives 1.
        val shortSide = Math.min(outWidth, outHeight)
        var sampleSize = 1
        while (shortSide / (sampleSize * 2) >= lowerBound) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Only the kind decides the id; the item is not used.
     */
    fun getCacheId(item: ThumbnailInterface, kind: ThumbKind): Int = kind.cacheId()

    open fun clear() {
        // An override that skips super stops the clear from reaching later links.
        mNext?.clear()
    }
}
