package com.samsung.android.gallery.watch.cache

/**
 * LRU memory cache of a fixed entry count. The evict listener hears of entries dropped for room,
 * by trimCache and by clearCache(); removeCache and clearCache(false) drop entries silently.
 */
open class MemoryCacheMgr<Key, Value>(private val mMaxCount: Int, listener: EvictListener<Key, Value>?) :
        AbsCacheMgr<Key, Value>(listener) {
    private val mMap = LinkedHashMap<Key, Value>(16, 0.75f, true)

    val size: Int
        get() = synchronized(mMap) { mMap.size }

    override fun addCache(k: Key, v: Value) {
        synchronized(mMap) {
            mMap[k] = v
            trim(mMaxCount)
        }
    }

    override fun getCache(k: Key): Value? = synchronized(mMap) { mMap[k] }

    override fun removeCache(k: Key): Value? = synchronized(mMap) { mMap.remove(k) }

    override fun clearCache() {
        clearCache(true)
    }

    open fun clearCache(clearAll: Boolean) {
        synchronized(mMap) {
            if (clearAll) trim(0) else mMap.clear()
        }
    }

    fun trimCache(maxCount: Int) {
        synchronized(mMap) { trim(maxCount) }
    }

    fun snapshot(): Map<Key, Value> = synchronized(mMap) { LinkedHashMap(mMap) }

    private fun trim(maxCount: Int) {
        val iterator = mMap.entries.iterator()
        while (mMap.size > maxCount.coerceAtLeast(0) && iterator.hasNext()) {
            val eldest = iterator.next()
            iterator.remove()
            mEvictListener?.onEvicted(eldest.key, eldest.value)
        }
    }
}
