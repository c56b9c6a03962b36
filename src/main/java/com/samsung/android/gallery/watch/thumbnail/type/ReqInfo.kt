/*
 * Carries one thumbnail request: the item, kind, key and listeners fixed at creation, plus fields
 * the loading steps fill in, such as the cache stream, cache bytes, decoded bitmap and a note on
 * its source. The status bits are set and cleared step by step, and the derived checks read them
 * to decide caching and whether another decode is needed.
 */
package com.samsung.android.gallery.watch.thumbnail.type

import android.graphics.Bitmap
import android.os.Handler
import com.samsung.android.gallery.support.cache.CacheManager
import java.io.InputStream
import java.lang.ref.WeakReference

/**
 * One thumbnail request on its way through the cache and decode threads. The decode status bits:
 * 1 a cache stream was found, 2 it came from a smaller kind, 4 from a larger kind, 8 queued again
 * for an original decode, 16 decoded from a smaller kind's cache.
 */
class ReqInfo(
        val item: ThumbnailInterface?,
        val thumbKind: ThumbKind,
        val mRequestKey: UniqueKey?,
        val mListener: ThumbnailLoadedListener?,
        val mInterruptChecker: ThumbnailInterrupter?
) {
    /**
     * A listener added to this request after creation, with the key and kind it was added with.
     */
    class Extra(val mListener: ThumbnailLoadedListener, val mKeyObj: UniqueKey?, val mThumbKind: ThumbKind?)

    private val mRequestTime = System.currentTimeMillis()
    @Volatile
    private var mDecodeStatus = 0

    var mWorkingHandler: WeakReference<Handler>? = null
    var mInputStream: InputStream? = null
    var mDiskCacheId = 0
    var bitmap: Bitmap? = null
    var mCacheData: ByteArray? = null
    var mDecodeInfo: String? = null
    var mExtraListener: MutableList<Extra?>? = null

    /**
     * The kinds differ by cache id, so one key serves the own and the alternate kind.
     */
    val fileCacheKey = CacheManager.generateKey(item?.diskCacheKey, item?.dateModified ?: 0)
    val alterFileCacheKey = fileCacheKey
    /**
     * The item's thumb cache key, a colon, then the kind; with no item the first part is the text
     * null.
     */
    val workingKey: String = "${item?.thumbCacheKey}:$thumbKind"

    val elapsedTime: Long
        get() = System.currentTimeMillis() - mRequestTime
    val imageWidth: Int
        get() = item?.width ?: 0
    val imageHeight: Int
        get() = item?.height ?: 0

    fun addExtraListener(kind: ThumbKind, key: UniqueKey, listener: ThumbnailLoadedListener) {
        val list = mExtraListener ?: ArrayList<Extra?>().also { mExtraListener = it }
        list.add(Extra(listener, key, kind))
    }

    fun addDecodeStatus(status: Int) {
        // Bits are ORed in and masked out, so status 5 (bits 1 and 4) becomes 4 after
        // removeDecodeStatus(1).
        mDecodeStatus = mDecodeStatus or status
    }

    fun removeDecodeStatus(status: Int) {
        mDecodeStatus = mDecodeStatus and status.inv()
    }

    private fun has(status: Int) = mDecodeStatus and status != 0

    fun isMemCacheable(): Boolean = thumbKind != ThumbKind.MINI_KIND

    /**
     * A bitmap read from its own kind's cache is there already, and one from a smaller kind's
     * cache is not good enough to keep.
     */
    fun isFileCacheableFromDecodeStatus(): Boolean = (!has(1) || has(4)) && !has(16)

    fun isScantCache(): Boolean = has(2)

    val isEnoughCache: Boolean
        get() = has(1) && !has(2)

    val isMoreDecodingRequired: Boolean
        get() = has(16)

    override fun toString(): String {
        return "ReqInfo{$thumbKind,$mDecodeStatus,${item?.fileId},${mRequestKey?.getKey()}}"
    }
}
