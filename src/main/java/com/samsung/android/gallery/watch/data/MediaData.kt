/*
 * Describes a closeable, position-indexed source of MediaItems that is opened by a location key.
 * It offers synchronous, asynchronous and cached reads, change listeners and read-lock hooks. Many
 * members default to no-ops, null or identity, so an implementer overrides only what it needs.
 */
package com.samsung.android.gallery.watch.data

import java.io.Closeable

interface MediaData : Closeable {
    interface OnDataChangeListener {
        fun onDataChanged()

        val isInstant: Boolean
            get() = false
    }

    abstract class SimpleDataChangeListener : OnDataChangeListener

    fun interface OnDataReadListener {
        fun onDataReadCompleted(mediaItem: MediaItem?)
    }

    /**
     * This delegates to the two-argument open with verbose set to false.
     */
    fun open(locationKey: String): MediaData {
        return open(locationKey, false)
    }

    fun open(locationKey: String, verbose: Boolean): MediaData

    fun reopen(locationKey: String) {}

    override fun close()

    val count: Int
    fun isDataAvailable(): Boolean
    fun read(pos: Int): MediaItem?
    fun readAsync(pos: Int, listener: OnDataReadListener) {}
    fun readCache(pos: Int): MediaItem?

    fun register(listener: OnDataChangeListener)
    fun unregister(listener: OnDataChangeListener)

    val fileIds: List<Long>?
        get() = null

    /**
     * By default a position maps to itself; for example, 5 returns 5.
     */
    fun getPosition(currentPosition: Int): Int {
        return currentPosition
    }

    fun acquireReadLock(callerTag: String) {}

    fun releaseReadLock(callerTag: String) {}

    companion object
}
