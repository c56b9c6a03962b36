package com.samsung.android.gallery.watch.cache

import android.graphics.Bitmap

import com.samsung.android.gallery.support.utils.Logger

/**
 * Keeps a running byte total of cached bitmaps beside the parent's entry count, for toString. The
 * total rises in addCache and falls on removeCache and on eviction, and both clearCache overloads
 * reset it to zero.
 */
class BitmapCacheMgr<Key> (size: Int, private var mListener: EvictListener<Key, Bitmap>) : MemoryCacheMgr<Key, Bitmap>(size, mListener) {
    private var totalBytes: Long = 0

    init {
        // Runs after the parent constructor, replacing the listener given to it, so evictions
        // first subtract bytes here and then reach the caller's listener.
        setListener(EvictListener { k: Key, v: Bitmap -> onBitmapEvicted(k, v) })
    }

    private fun onBitmapEvicted(k: Key, v: Bitmap) {
        totalBytes -= v.allocationByteCount.toLong()
        mListener.onEvicted(k, v)
    }

    override fun addCache(k: Key, v: Bitmap) {
        totalBytes += v.allocationByteCount.toLong()
        super.addCache(k, v)
    }

    override fun clearCache() {
        super.clearCache()
        totalBytes = 0
    }

    override fun clearCache(clearAll: Boolean) {
        super.clearCache(clearAll)
        totalBytes = 0
    }

    override fun removeCache(k: Key): Bitmap {
        // The !! throws when the parent returns null, so callers must remove only keys that are
        // present.
        val v = super.removeCache(k)!!
        totalBytes -= v.allocationByteCount.toLong()
        return v
    }

    override fun toString(): String {
        return "{Bytes=" + Logger.format(totalBytes) + " / cnt=" + size + "}"
    }
}
