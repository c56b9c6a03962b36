package com.samsung.android.gallery.support.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * One reusable buffer per thread, up to capacity bytes; larger requests get a fresh array.
 */
class SharedByteBufferPool(private val mCapacity: Int) {
    private val mBuffers = ConcurrentHashMap<Long, ByteArray>()

    /** The array may be longer than size. */
    fun getByteBuffer(size: Int): ByteArray {
        if (size > mCapacity) {
            return ByteArray(size)
        }
        val id = Thread.currentThread().id
        val buffer = mBuffers[id]
        if (buffer != null && buffer.size >= size) {
            return buffer
        }
        return ByteArray(size).also { mBuffers[id] = it }
    }

    fun clear() {
        mBuffers.clear()
    }
}
