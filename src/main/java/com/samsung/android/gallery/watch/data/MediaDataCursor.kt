/*
 * Serves MediaItems by position from a cursor array published on the blackboard for one location
 * key. It caches them in two levels: a bounded recent cache, and a backup map that collects
 * whatever the recent cache evicts. When a new cursor array arrives through the subscription, swap
 * preloads items into a fresh cache under the write lock on the calling thread. It then installs
 * the new cursors and cache on the UI thread under the write lock again, notifies listeners and
 * closes the replaced cursors. Reads check both caches first and otherwise load from cursor 0
 * under the read lock; async reads compare the data version so results from a swapped-out cursor
 * are dropped.
 */
package com.samsung.android.gallery.watch.data

import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.StaleDataException
import android.os.Bundle

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.blackboard.key.DataKey
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.trace.Trace
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.cache.AbsCacheMgr
import com.samsung.android.gallery.watch.cache.MemoryCacheMgr
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.utils.BlackboardUtils
import com.samsung.android.gallery.watch.utils.RwLock
import java.util.concurrent.ConcurrentHashMap

class MediaDataCursor(blackboard: Blackboard, locationKey: String) : MediaDataRef(blackboard, locationKey) {
    /**
     * Only index 0 is used for items, counts and ids, while the whole array is closed on swap and
     * destroy. It is null until the first swap installs cursors, and set back to null by
     * onDestroy.
     */
    private var mCursors: Array<Cursor?>? = null
    /**
     * Keyed by position and filled only by onCacheEvicted, so evicted items can be found again
     * without touching the cursor. It is cleared on every swap because its positions refer to the
     * old cursor.
     */
    private val mBackupCache = ConcurrentHashMap<Int, MediaItem>()
    /**
     * Holds at most CACHE_SIZE entries and is replaced as a whole by swap with the preloaded
     * cache, which is why each replacement builds its own evict listener.
     */
    private var mRecentCache = MemoryCacheMgr<Int, MediaItem>(
            CACHE_SIZE,
            AbsCacheMgr.EvictListener { key: Int, value: MediaItem -> onCacheEvicted(key, value) })
    /**
     * Readers (loadMediaItem, fileIds) take the read lock. swap takes the write lock twice, once
     * on the calling thread for preloading and once on the UI thread for installation.
     */
    val mLock: RwLock
    /**
     * Receives the high-priority data cursor subscription. If invalidate rejects the new array,
     * nothing is swapped and the current cursors stay in place.
     */
    protected fun onDataCursorChanged(data: Any?, extra: Bundle?) {
        val newCursors = data as Array<Cursor?>?
        if (invalidate(newCursors)) {
            Log.e(tag, "onDataCursorChanged fail : $this")
            return
        }
        try {
            Log.i(tag, "onDataCursorChanged (" + mLocationKeyLog + "), length=" +
                    newCursors!!.size + ", count[0]=" + getCursorCount(newCursors[0]))
            swap(newCursors)
        } catch (e: Exception) {
            Log.e(tag, "onDataCursorChanged (" + mLocationKeyLog + ") failure, e=" + e.message)
            // A swap failure is rethrown only while data is already being served; before any
            // cursor is available it is logged and ignored.
            if (isDataAvailable()) throw e
            Log.w(tag, "ignore")
        }
    }

    /**
     * Returns 0 for a null cursor or one that throws StaleDataException, so callers can compare
     * old and new counts without guarding either side.
     */
    protected fun getCursorCount(cursor: Cursor?): Int {
        var count = 0
        try {
            if (cursor != null) {
                count = cursor.count
            }
        } catch (e: StaleDataException) {
        }
        return count
    }

    /**
     * Clears both caches and closes every cursor before releasing the write lock and handing over
     * to the parent's teardown.
     */
    override fun onDestroy() {
        mBackupCache.clear()
        mRecentCache.clearCache(false)
        closeCursors(mCursors)
        mCursors = null
        mLock.releaseWriteLock()
        super.onDestroy()
    }

    override fun isDataAvailable(): Boolean { // to check cursor status
        return mCursors != null && mCursors!![0] != null && super.isDataAvailable()
    }

    override fun requestData(why: String) {
        if (BlackboardUtils.publishDataRequestForce(mBlackboard, why)) {
            Log.i(tag, "  >> requestData $why")
        } else {
            Log.e(tag, "  >> requestData $why skip. already requested")
        }
    }

    override fun getPosition(position: Int): Int {
        return position
    }

    /**
     * Returns null both when the read lock is not obtained and when the cursor throws one of the
     * caught exceptions; the lock is released in either case once taken.
     */
    protected fun loadMediaItem(cursor: Cursor?, position: Int): MediaItem? {
        if (mLock.acquireReadLock("loadMediaItem")) {
            try {
                return MediaItemLoader.loadMediaItem(cursor, position)
            } catch (e: StaleDataException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: ArrayIndexOutOfBoundsException) {
                e.printStackTrace()
            } catch (e: CursorIndexOutOfBoundsException) {
                e.printStackTrace()
            } finally {
                mLock.releaseReadLock("loadMediaItem")
            }
        }
        Log.e(tag, "fail to get lock")
        return null
    }

    override fun readCache(position: Int): MediaItem? {
        return mRecentCache.getCache(position)
    }

    /**
     * The bound is mDataCount, which swapInternal sets from cursor 0. For example, with 10 rows
     * positions 0..9 are read and 10 returns null. A negative count suppresses the log.
     */
    override fun read(position: Int): MediaItem? {
        if (position < 0 || position >= mDataCount) {
            if (mDataCount >= 0) Log.e(tag, "read wrong position {$position/$mDataCount}")
            return null
        }
        val read = readInternal(position)
        // A cache hit avoids the cursor entirely; otherwise the item is loaded synchronously on
        // the caller's thread.
        return read ?: loadInternal(position)
    }

    /**
     * Walks cursor 0 from its first row, collecting the _id column. An empty cursor gives an empty
     * list, and so do a missing cursor and a failed lock.
     */
    override val fileIds: List<Long>? get() {
        if (mLock.acquireReadLock("MDC.getFileIds")) {
            try {
                val fileIdList = ArrayList<Long>()
                val dataCursor = if (mCursors != null && mCursors!!.isNotEmpty()) mCursors!![0] else null
                if (dataCursor != null) {
                    if (dataCursor.moveToFirst()) {
                        val idIndex = dataCursor.getColumnIndex("_id")
                        do {
                            fileIdList.add(dataCursor.getLong(idIndex))
                        } while (dataCursor.moveToNext())
                    }
                    return fileIdList
                }
            } finally {
                mLock.releaseReadLock("MDC.getFileIds")
            }
        } else {
            Log.e(tag, "fail to get lock - file ids")
        }
        return ArrayList()
    }

    /**
     * A cached item is delivered synchronously on the caller's thread; only a miss posts the load
     * to a background thread.
     */
    override fun readAsync(position: Int, listener: MediaData.OnDataReadListener) {
        if (position >= mDataCount) {
            Log.e(tag, "readAsync wrong position, return null : $position/$mDataCount")
            return
        }
        val read = readInternal(position)
        if (read != null) {
            listener.onDataReadCompleted(read)
            return
        }
        // skip the delivery if the data was swapped while waiting for the background thread
        val version = getDataVersion()
        val bgRunnable = Runnable {
            if (version == getDataVersion()) {
                listener.onDataReadCompleted(loadInternal(position))
            } else {
                Log.e(tag, "fail to readAsync. data changed")
            }
        }
        ThreadUtil.postOnBgThread(bgRunnable)
    }

    /**
     * A backup-cache hit is promoted back into the recent cache, which may in turn push another
     * entry into the backup map through onCacheEvicted.
     */
    private fun readInternal(position: Int): MediaItem? { // not null, if exist cached items
        val cachedData = mRecentCache.getCache(position)
        if (cachedData != null) return cachedData
        val cache = mBackupCache[position]
        cache?.let { mRecentCache.addCache(position, it) }
        return cache
    }

    /**
     * The NullPointerException catch covers mCursors being null before the first swap or after
     * destroy, so those calls return null. Successful loads enter the recent cache.
     */
    protected fun loadInternal(position: Int): MediaItem? {
        var data: MediaItem? = null
        try {
            data = loadMediaItem(mCursors!![0], position)
            if (data != null) {
                mRecentCache.addCache(position, data)
            }
        } catch (e: StaleDataException) {
            Log.e(tag, "fail to load cursor")
            e.printStackTrace()
        } catch (e: NullPointerException) {
            Log.e(tag, "fail to load cursor")
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            Log.e(tag, "fail to load cursor")
            e.printStackTrace()
        } catch (e: ArrayIndexOutOfBoundsException) {
            Log.e(tag, "fail to load cursor")
            e.printStackTrace()
        } catch (e: CursorIndexOutOfBoundsException) {
            Log.e(tag, "fail to load cursor")
            e.printStackTrace()
        }
        return data
    }

    /**
     * Skips null entries and cursors already closed, so each cursor is closed at most once even if
     * an array is passed twice.
     */
    protected fun closeCursors(cursors: Array<Cursor?>?) {
        if (cursors == null) return
        for (c in cursors) {
            if (c != null && !c.isClosed) c.close()
        }
    }

    /**
     * An existing backup entry for the position is kept rather than overwritten.
     */
    private fun onCacheEvicted(key: Int, value: MediaItem) {
        if (!mBackupCache.containsKey(key)) {
            mBackupCache[key] = value
        }
    }

    /**
     * Reads the snapshot of the current recent cache but writes into the given new cache; the
     * result says whether listeners should be told. A null or closed cursor returns true.
     */
    protected fun preload(cache: MemoryCacheMgr<Int, MediaItem>, newCursor: Cursor?): Boolean {
        if (newCursor == null) {
            Log.e(tag, "preload null")
            return true
        }
        if (newCursor.isClosed) {
            Log.e(tag, "preload closed : $newCursor")
            return true
        }
        // On a first load (empty recent cache, non-empty cursor) the first min(128, count) rows
        // are preloaded and change is reported. For example, 50 rows load positions 0..49, and 500
        // rows load 0..127.
        var notifyChange = mRecentCache.size == 0 && newCursor.count != 0
        if (notifyChange) {
            val count = Math.min(MAX_PRELOAD_SIZE, newCursor.count)
            for (i in 0 until count) {
                val cached = loadMediaItem(newCursor, i)
                if (cached != null) {
                    cache.addCache(i, cached)
                }
            }
        } else {
            // Otherwise every position held in the old cache is reloaded from the new cursor. For
            // example, if old positions 0..5 are cached and the new cursor has 4 rows, positions 4
            // and 5 fall outside it and mark a change. An empty cache with an empty cursor reports
            // no change.
            val newItemCount = newCursor.count
            for ((position, old) in mRecentCache.snapshot()) {
                if (position < newItemCount) {
                    val newItem = loadMediaItem(newCursor, position)
                    if (newItem != null) {
                        cache.addCache(position, newItem)
                    }
                    notifyChange = notifyChange || !compare(newItem, old)
                    continue
                }
                notifyChange = true
            }
        }
        return notifyChange
    }

    /**
     * Items match only when both are non-null and share mMediaId, so a failed load on either side
     * counts as a change.
     */
    private fun compare(newItem: MediaItem?, old: MediaItem?): Boolean {
        return newItem != null && old != null && newItem.mMediaId == old.mMediaId
    }

    protected fun swap(newCursors: Array<Cursor?>?) {
        try {
            Trace.beginSection("MDC-swap")
            if (mLock.acquireWriteLock()) {
                Trace.beginSection("MDC-preload")
                val oldCursors = mCursors
                val oldCache = mRecentCache
                val beforeTime = System.currentTimeMillis()
                val newCache = MemoryCacheMgr<Int, MediaItem>(CACHE_SIZE, AbsCacheMgr.EvictListener { key: Int, value: MediaItem -> onCacheEvicted(key, value) })
                // preload always runs first, being leftmost. Even when every cached id matches, a
                // change is reported if mForceSwap is set, no cursors existed yet, or the row
                // counts differ, for example 20 versus 21.
                val notifyChange = preload(newCache, newCursors!![0]) || mForceSwap || oldCursors == null ||
                        getCursorCount(oldCursors!![0]) != getCursorCount(newCursors!![0])
                mForceSwap = false
                // The lock is released before posting, so readers can keep using the old cursors
                // until the UI phase takes the lock again.
                mLock.releaseWriteLock()
                Trace.endSection()
                runOnUiThread(Runnable {
                    Trace.beginSection("MDC-swap-ui")
                    if (mLock.acquireWriteLock()) {
                        // Read when the UI task runs, so it holds whatever is installed then,
                        // which may differ from oldCursors if another swap ran in between.
                        val replacedCursors = mCursors
                        // When an old data cursor exists, installation is done while holding its
                        // monitor, so code synchronizing on that cursor does not run alongside it.
                        if (isDataCursorAvailable(oldCursors)) {
                            synchronized(oldCursors!![0]!!) { swapInternal(newCursors!!, newCache) }
                        } else {
                            swapInternal(newCursors!!, newCache)
                        }
                        Log.d(tag, "swap (" + mLocationKeyLog + ") preparing time="
                                + (System.currentTimeMillis() - beforeTime) + ", changed=" + notifyChange)
                        notifyChanged(notifyChange)
                        // The old cache is cleared only after listeners are notified, once nothing
                        // reads from it through mRecentCache any more.
                        oldCache.clearCache(false)
                        // The replaced cursors are closed only after the new ones are installed and
                        // listeners are notified, so no reader is left holding a closed cursor.
                        closeCursors(replacedCursors)
                        mLock.releaseWriteLock()
                    }
                    Trace.endSection()
                })
                // Only on the first swap, thumbnails are preloaded on the calling thread while the
                // UI phase may already be running.
                if (oldCursors == null) {
                    preloadThumbnail(newCache)
                }
            } else {
                Log.e(tag, "swap > fail to get lock for swap")
            }
        } catch (e: IllegalStateException) {
            // Both of these exceptions release the write lock taken in the first phase; a
            // NullPointerException is rethrown unless mCursors is null.
            Log.e(tag, "swap > fail by destroy e=" + e.message)
            mLock.releaseWriteLock()
        } catch (e: StaleDataException) {
            Log.e(tag, "swap > fail by destroy e=" + e.message)
            mLock.releaseWriteLock()
        } catch (e: NullPointerException) {
            if (mCursors == null) {
                Log.e(tag, "swap > fail by null cursor")
                mLock.releaseWriteLock()
                e.printStackTrace()
            } else {
                throw e
            }
        } finally {
            Trace.endSection()
        }
    }

    protected fun notifyChanged(notifyChange: Boolean) {
        if (notifyChange) notifyChanged()
    }

    /**
     * Runs only for the pictures location. It loads small thumbnails synchronously for positions 0
     * up to min(cache size, 9) minus one; for example, a cache with 5 entries covers positions
     * 0..4.
     */
    private fun preloadThumbnail(newCache: MemoryCacheMgr<Int, MediaItem>) {
        Trace.beginSection("preloadThumbnail")
        if ("location://pictures" == getLocationKey()) { // preload the thumbnails
            val startTime = System.currentTimeMillis()
            val kind: ThumbKind = ThumbKind.SMALL_KIND
            val loader = ThumbnailLoader.getInstance()
            mBlackboard.publish("lifecycle://on_thumbnail_load_start", System.currentTimeMillis())
            val count = Math.min(newCache.size, 9)
            for (i in 0 until count) {
                val newItem: MediaItem? = newCache.getCache(i)
                if (newItem != null) {
                    loader.preloadThumbnailSync(newItem, kind)
                }
            }
            Log.p(tag, "preloadThumbnail +" + (System.currentTimeMillis() - startTime))
        }
        Trace.endSection()
    }

    /**
     * Called on the UI thread under the write lock. The backup map is cleared because its
     * positions belong to the replaced cursor, and a null data cursor gives a count of 0.
     */
    private fun swapInternal(newCursors: Array<Cursor?>, newCache: MemoryCacheMgr<Int, MediaItem>) {
        mCursors = newCursors
        mDataCount = getCursorCount(newCursors[0])
        mRecentCache = newCache
        mBackupCache.clear()
    }

    /**
     * Checks only the first slot, matching the rest of the class, which reads items only from
     * cursor 0.
     */
    protected fun isDataCursorAvailable(cursors: Array<Cursor?>?): Boolean {
        return cursors != null && cursors.isNotEmpty() && cursors[0] != null
    }

    /**
     * The cursor subscription is marked high priority and set to trigger preloaded data. The other
     * two subscriptions route to onDataChanged and onDataDirty.
     */
    override fun createSubscriberList(subscribers: ArrayList<SubscriberInfo>) {
        val cursorInfo = SubscriberInfo(DataKey.DATA_CURSOR(getLocationKey()), SubscriberListener { data: Any?, extra: Bundle? -> onDataCursorChanged(data, extra) })
        cursorInfo.setHighPriority()
        cursorInfo.setTriggerPreloadedData()
        subscribers.add(cursorInfo)
        subscribers.add(SubscriberInfo("command://eventDataChanged", SubscriberListener { data: Any?, extra: Bundle? -> onDataChanged(data, extra) }))
        subscribers.add(SubscriberInfo("event/DataDirty", SubscriberListener { data: Any?, extra: Bundle? -> onDataDirty(data, extra) }))
    }

    override fun isListeningEvent(event: EventMessage): Boolean {
        return event.what == 101
    }

    companion object {
        /**
         * Shared by the initial recent cache and each cache built in swap; MAX_PRELOAD_SIZE (128)
         * caps only the first-load preload.
         */
        private const val CACHE_SIZE = 160
        private const val MAX_PRELOAD_SIZE = 64 * 2
    }

    init {
        mLock = RwLock()
    }
}
