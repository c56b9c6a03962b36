/*
 * Callback that receives the Future whose work has finished.
 */
package com.samsung.android.gallery.support.threadpool

interface FutureListener<T> {
    fun onFutureDone(future: Future<T>)
}
