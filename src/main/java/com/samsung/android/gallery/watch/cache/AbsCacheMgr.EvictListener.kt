package com.samsung.android.gallery.watch.cache

/**
 * A single-method interface, so callers can pass a lambda.
 */
fun interface EvictListener<Key, Value> {
    fun OnEvicted(k: Key, v: Value)
}
