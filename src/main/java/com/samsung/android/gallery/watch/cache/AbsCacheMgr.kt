package com.samsung.android.gallery.watch.cache

abstract class AbsCacheMgr<Key, Value>(protected var mEvictListener: EvictListener<Key, Value>?) {
    /**
     * A single-method interface, so callers can pass a lambda.
     */
    fun interface EvictListener<Key, Value> {
        fun onEvicted(k: Key, v: Value)
    }

    fun setListener(listener: EvictListener<Key, Value>?) {
        mEvictListener = listener
    }

    abstract fun addCache(k: Key, v: Value)
    abstract fun getCache(k: Key): Value?
    abstract fun removeCache(k: Key): Value?
    abstract fun clearCache()
}
