/*
 * Wraps a reentrant read/write lock so that every acquire waits at most 3000 ms and reports
 * success as a Boolean. A timeout or an interrupt is logged with the lock side and tag.
 */
package com.samsung.android.gallery.watch.utils

import com.samsung.android.gallery.support.utils.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Read/write lock with timed acquisition. The write holder may also take the read lock, and
 * releasing a lock that the calling thread does not hold does nothing.
 */
class RwLock {
    private val mLock = ReentrantReadWriteLock()

    /**
     * Callers go on only when this returns true, and pair it with releaseReadLock on the same
     * thread.
     */
    fun acquireReadLock(tag: String): Boolean {
        return tryLock(mLock.readLock()::tryLock, "read $tag")
    }

    fun releaseReadLock(tag: String) {
        if (mLock.readHoldCount > 0) mLock.readLock().unlock()
    }

    fun acquireWriteLock(): Boolean {
        return tryLock(mLock.writeLock()::tryLock, "write")
    }

    fun releaseWriteLock() {
        if (mLock.isWriteLockedByCurrentThread) mLock.writeLock().unlock()
    }

    private fun tryLock(lock: (Long, TimeUnit) -> Boolean, tag: String): Boolean {
        return try {
            lock(TIMEOUT_MS, TimeUnit.MILLISECONDS).also { if (!it) Log.e(TAG, "timeout $tag") }
        } catch (e: InterruptedException) {
            Log.e(TAG, "interrupted $tag")
            false
        }
    }

    companion object {
        private const val TAG = "RwLock"
        private const val TIMEOUT_MS = 3000L
    }
}
