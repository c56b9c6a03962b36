/*
 * Wraps an OutputStream so that a call to interrupt, from any thread, makes later writes and
 * flushes throw InterruptedIOException. Large writes are split into chunks, and the flag is
 * checked before each chunk, so a write already in progress stops at the next chunk boundary.
 */
package com.samsung.android.gallery.support.utils

import java.io.InterruptedIOException
import java.io.OutputStream

class InterruptableOutputStream(outputStream: OutputStream?) : OutputStream() {
    private var mOutputStream: OutputStream? = outputStream

    /**
     * Volatile so a flag set on one thread is seen by a writer on another.
     */
    @Volatile
    private var mIsInterrupted = false

    companion object {
        private const val MAX_BUFFER_SIZE = 4096
    }

    override fun write(b: Int) {
        if (mIsInterrupted) {
            throw InterruptedIOException()
        }
        mOutputStream!!.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        val limit = off + len
        var p = off
        // write in chunks so an interrupt is noticed between them
        while (p < limit) {
            if (mIsInterrupted) {
                throw InterruptedIOException()
            }
            // A 10,000-byte write goes out as 4,096, 4,096 and 1,808 bytes.
            val count = Math.min(MAX_BUFFER_SIZE, limit - p)
            mOutputStream!!.write(b, p, count)
            p += count
        }
    }

    override fun close() {
        // Close ignores the flag, so the stream can still be closed after an interrupt.
        mOutputStream!!.close()
    }

    override fun flush() {
        if (mIsInterrupted) {
            throw InterruptedIOException()
        }
        mOutputStream!!.flush()
    }

    fun interrupt() {
        mIsInterrupted = true
    }
}
