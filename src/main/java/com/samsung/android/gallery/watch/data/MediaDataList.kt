/*
 * Serves the quickView location by keeping a separate item array for each open call instead of one
 * shared data set. Each open builds a nested MediaDataArray, records it in the parent list under a
 * write lock and fills it from the blackboard. Closing that array removes it from the parent list
 * again. The parent's count is the number of open arrays, while item reads go through the array
 * returned by open, which answers synchronously from its in-memory copy.
 */
package com.samsung.android.gallery.watch.data

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.key.DataKey
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.utils.RwLock
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

class MediaDataList(blackboard: Blackboard?, locationKey: String) : Subscriber(blackboard!!),
        MediaData {

    /**
     * Arrays currently open, guarded by mListLock because opens and closes take separate write
     * locks on it.
     */
    private val mMediaDataArrayList = ArrayList<MediaDataArray>()
    private val mListLock = RwLock()

    init {
        onCreate()
    }

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
    }

    /**
     * Each call makes a new array, even for a key that is already open, so two opens of one key
     * give two independent arrays; skipSetLocation is not used. If the write lock is not obtained,
     * the array is still opened and returned but is absent from the list and from count.
     */
    override fun open(locationKey: String, skipSetLocation: Boolean): MediaData {
        val ref = MediaDataArray(mBlackboard, locationKey, this)
        if (mListLock.acquireWriteLock()) {
            try {
                mMediaDataArrayList.add(ref)
            } finally {
                mListLock.releaseWriteLock()
            }
        }
        ref.open(locationKey)
        return ref
    }

    override fun close() {
    }

    override val count: Int get() {
        // Returns 0 when the read lock cannot be obtained, and isDataAvailable then reports false.
        return if (mListLock.acquireReadLock("MDL.getCount")) {
            try {
                mMediaDataArrayList.size
            } finally {
                mListLock.releaseReadLock("MDL.getCount")
            }
        } else {
            0
        }
    }

    override fun isDataAvailable(): Boolean {
        return count > 0
    }

    /**
     * The parent holds no items of its own, so reads here and in readCache return null; items come
     * from the array that open returns.
     */
    override fun read(index: Int): MediaItem? {
        return null
    }

    override fun register(listener: MediaData.OnDataChangeListener) {
    }

    override fun unregister(listener: MediaData.OnDataChangeListener) {
    }

    override fun readCache(index: Int): MediaItem? {
        return null
    }

    /**
     * Called from MediaDataArray.close. If the write lock is not obtained, the array stays in the
     * list.
     */
    private fun remove(array: MediaDataArray) {
        if (mListLock.acquireWriteLock()) {
            try {
                mMediaDataArrayList.remove(array)
            } finally {
                mListLock.releaseWriteLock()
            }
        }
    }

    /**
     * Holds the items for one open call and passes the stripped key to MediaDataRef. Its own lock
     * guards the copy-on-write list, and mDataCount mirrors the list size for index checks.
     */
    private class MediaDataArray(
            blackboard: Blackboard,
            locationKey: String,
            private val mParent: MediaDataList
    ) : MediaDataRef(blackboard, ArgumentsUtil.removeArgs(locationKey)) {

        private val mList = CopyOnWriteArrayList<MediaItem>()
        private val mRwLock = RwLock()

        init {
            onCreate()
        }

        override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
            super.createSubscriberList(list)
            // Adds the DataDirty event on top of the base subscriptions, so that event sets
            // mForceSwap through onDataDirty.
            list.add(SubscriberInfo("event/DataDirty", ::onDataDirty))
        }

        override fun requestData(locationKey: String) {
        }

        /**
         * Replaces the base open, so no reference counting or data request takes place. Items are
         * loaded outside the lock, appended, and mDataCount set to their number; for example, 3
         * loaded items give a count of 3 and valid indexes 0 to 2.
         */
        override fun open(locationKey: String, skipSetLocation: Boolean): MediaData {
            val items = loadMediaItem(locationKey)
            Log.i(TAG, "open {${getLocationKey()}} ${items.size}, parent=${mParent.count}")
            if (mRwLock.acquireWriteLock()) {
                try {
                    Collections.addAll(mList, *items)
                    mDataCount = items.size
                } finally {
                    mRwLock.releaseWriteLock()
                }
            } else {
                Log.e(TAG, "open failed")
            }
            return this
        }

        /**
         * File keys read one item from the blackboard key named by the media_item argument. Other
         * keys take the item array published under the DATA key and erase it, so each published
         * array is used by one open only.
         */
        private fun loadMediaItem(locationKey: String): Array<MediaItem> {
            return if (isFileKey(locationKey)) {
                val item = mBlackboard.read(ArgumentsUtil.getArgValue(locationKey, "media_item")) as MediaItem?
                if (item != null) arrayOf(item) else arrayOf()
            } else {
                val items: Array<MediaItem>? = mBlackboard.read(DataKey.DATA(getLocationKey()), null)
                mBlackboard.erase(DataKey.DATA(getLocationKey()))
                // no published items: fall back to the viewer's first item
                if (items.isNullOrEmpty()) {
                    val item = mBlackboard.read("data://viewer_first_data") as MediaItem?
                    if (item != null) {
                        return arrayOf(item)
                    }
                }
                // Also reached with a non-null empty array when no viewer item exists, and that
                // empty array is returned as it is.
                items ?: arrayOf()
            }
        }

        private fun isFileKey(locationKey: String): Boolean {
            return locationKey.startsWith("location://file")
        }

        override fun close() {
            // Removal from the parent and from the blackboard happens even if the item lock is not
            // obtained.
            mParent.remove(this)
            onDestroy()
            if (mRwLock.acquireWriteLock()) {
                try {
                    mList.clear()
                } finally {
                    mRwLock.releaseWriteLock()
                }
                // The count is reset only when the lock was obtained; otherwise the log below
                // still shows the old size.
                mDataCount = 0
            }
            Log.d(TAG, "close (${getLocationKey()}, size=$mDataCount, parentCount=${mParent.count}")
        }

        /**
         * isValid runs before locking, so a negative index, or one at or past mDataCount, returns
         * null without touching the list. getOrNull covers any gap between mDataCount and the
         * list.
         */
        private fun get(index: Int): MediaItem? {
            return if (isValid(index) && mRwLock.acquireReadLock("MDL.get")) {
                try {
                    mList.getOrNull(index)
                } finally {
                    mRwLock.releaseReadLock("MDL.get")
                }
            } else {
                null
            }
        }

        private fun isValid(index: Int): Boolean {
            return index >= 0 && mDataCount > index
        }

        override fun readCache(index: Int): MediaItem? {
            return get(index)
        }

        override fun read(index: Int): MediaItem? {
            return get(index)
        }

        /**
         * Completes on the calling thread before returning, and the listener receives null for an
         * invalid index.
         */
        override fun readAsync(index: Int, listener: MediaData.OnDataReadListener) {
            listener.onDataReadCompleted(get(index))
        }
    }

}
