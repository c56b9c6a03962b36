/*
 * Minimal result handle: get() returns the value, and isCancelled reports cancellation.
 */
package com.samsung.android.gallery.support.threadpool

interface Future<T> {
    fun get(): T
    val isCancelled: Boolean
}
