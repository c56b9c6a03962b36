/*
 * Checks data-layer rules one at a time. A cursor published on a Blackboard key is opened through
 * MediaDataFactory, read, replaced and closed. Items loaded twice from one row compare equal, and
 * a quick-view array is released after close. MemoryCacheMgr must evict and clear in order, and
 * RwLock must tolerate stray releases. Each Blackboard test uses its own tag and resets it at the
 * end, so published data and subscriptions do not leak into other tests.
 */
package com.samsung.android.gallery.watch.data

import android.app.Application
import android.database.Cursor
import android.database.MatrixCursor
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.key.DataKey
import com.samsung.android.gallery.watch.TestMedia
import com.samsung.android.gallery.watch.cache.AbsCacheMgr
import com.samsung.android.gallery.watch.cache.MemoryCacheMgr
import com.samsung.android.gallery.watch.utils.RwLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRulesTest {

    /**
     * Builds the one-element cursor array that is published under DATA_CURSOR, with one row per id
     * and a path made from the id; for example, id 7 gives "/sdcard/DCIM/7.jpg".
     */
    private fun cursor(ids: List<Long>): Array<Cursor?> {
        val cursor = MatrixCursor(arrayOf("_id", "_data"))
        ids.forEach { cursor.addRow(arrayOf<Any>(it, "/sdcard/DCIM/$it.jpg")) }
        return arrayOf(cursor)
    }

    @Test
    fun cursorSwapPreloadsTheFirstRowsAndNotifiesOnlyWhenTheRowsChanged() {
        TestMedia.setUp()
        val tag = "DataRulesTest"
        val bb = Blackboard.getInstance(tag)
        val key = "location://test"
        // 200 rows are more than the read cache holds, so the checks on rows 127 and 128 show
        // exactly where the cache stops.
        val first = cursor((0L until 200L).toList())
        bb.publish(DataKey.DATA_CURSOR(key), first)
        val data = MediaDataFactory.getInstance(bb).open(key)
        TestMedia.waitUntil { data.isDataAvailable() }
        assertEquals(200, data.count)
        assertNotNull(data.readCache(127))
        // readCache is empty from row 128 on, yet read(150) must still return that row.
        assertNull(data.readCache(128))
        assertEquals(150L, data.read(150)!!.mMediaId)
        assertEquals((0L until 200L).toList(), data.fileIds)

        val changes = AtomicInteger()
        data.register(object : MediaData.SimpleDataChangeListener() {
            override fun onDataChanged() {
                changes.incrementAndGet()
            }
        })
        // a listener registered once data is there hears of it at once
        assertEquals(1, changes.get())
        // The same ids in the same order still replace the data, so the first cursor gets closed.
        // The listener count stays at 1 because no row changed.
        val sameRows = cursor((0L until 200L).toList())
        bb.publish(DataKey.DATA_CURSOR(key), sameRows)
        // No listener call is expected here, so the closing of the old cursor is the only sign
        // that the swap has finished.
        TestMedia.waitUntil { first[0]!!.isClosed }
        assertEquals(1, changes.get())

        // Changing just row 3 (3 becomes 999) is enough to count as a change and fire a second
        // notification.
        bb.publish(DataKey.DATA_CURSOR(key), cursor((0L until 200L).map { if (it == 3L) 999L else it }))
        TestMedia.waitUntil { changes.get() == 2 }
        assertEquals(999L, data.read(3)!!.mMediaId)
        data.close()
        bb.reset(tag)
    }

    @Test
    fun itemsLoadedTwiceFromOneRowAreOneKey() {
        // The same cursor, left on the same row, is loaded twice to get two separate objects.
        val rows = cursor(listOf(7L))[0]!!.apply { moveToFirst() }
        val first = MediaItemLoader.load(rows)
        val second = MediaItemLoader.load(rows)
        assertEquals(first, second)
        // equals and hashCode must agree, so the two loads collapse to one HashSet entry.
        assertEquals(1, hashSetOf(first, second).size)
    }

    @Test
    fun aClosedQuickViewArrayIsReleased() {
        TestMedia.setUp()
        val tag = "DataRulesTest.quickView"
        val bb = Blackboard.getInstance(tag)
        val item = MediaItemLoader.load(cursor(listOf(7L))[0]!!.apply { moveToFirst() })
        // Published under DATA rather than DATA_CURSOR, as an array of items that are already
        // loaded.
        bb.publish(DataKey.DATA("location://quickView"), arrayOf(item))
        var data: MediaData? = MediaDataFactory.getInstance(bb).open("location://quickView")
        assertEquals(item, data!!.read(0))
        // The weak reference tracks whether anything still holds the MediaData after close. The
        // local variable is set to null so the test itself does not keep the object alive.
        val released = WeakReference(data)
        data.close()
        data = null
        // One gc call is not guaranteed to collect, so it retries every 20 ms for up to 10 s
        // before asserting.
        val end = System.currentTimeMillis() + 10000
        while (released.get() != null && System.currentTimeMillis() < end) {
            System.gc()
            Thread.sleep(20)
        }
        assertNull(released.get())
        bb.reset(tag)
    }

    @Test
    fun memoryCacheEvictsTheLeastRecentlyUsedAndClearsQuietlyOnlyWhenAsked() {
        val evicted = ArrayList<Int>()
        // Capacity 2. The listener records evicted keys in order, so the test can tell which
        // removals count as evictions.
        val cache = MemoryCacheMgr<Int, String>(2, AbsCacheMgr.EvictListener { k: Int, _: String -> evicted.add(k) })
        cache.addCache(1, "a")
        cache.addCache(2, "b")
        // Touching key 1 makes 2 the least recently used, so adding 3 evicts 2 and keeps 1.
        cache.getCache(1)
        cache.addCache(3, "c")
        assertEquals(listOf(2), evicted)
        assertEquals(setOf(1, 3), cache.snapshot().keys)
        // Removing a key that was already evicted returns null.
        assertNull(cache.removeCache(2))
        // clearCache(false) empties the cache without calling the listener, so evicted is still
        // [2].
        cache.clearCache(false)
        assertEquals(listOf(2), evicted)
        assertEquals(0, cache.size)
        cache.addCache(4, "d")
        cache.addCache(5, "e")
        // Trimming to one entry evicts the older key 4 and keeps 5.
        cache.trimCache(1)
        assertEquals(listOf(2, 4), evicted)
        // The clearCache call without an argument does notify, so 5 is reported.
        cache.clearCache()
        assertEquals(listOf(2, 4, 5), evicted)
    }

    @Test
    fun rwLockReleasesWithoutHoldingAndLetsTheWriterRead() {
        val lock = RwLock()
        // Releasing locks that were never taken must be harmless: the write lock is still granted
        // right after.
        lock.releaseWriteLock()
        lock.releaseReadLock("test")
        assertTrue(lock.acquireWriteLock())
        // The thread holding the write lock can also take the read lock without blocking itself.
        assertTrue(lock.acquireReadLock("writer reads"))
        lock.releaseReadLock("writer reads")
        val other = Executors.newSingleThreadExecutor()
        // another thread's release leaves this thread's lock held
        other.submit { lock.releaseWriteLock() }.get()
        // While this thread holds the write lock, the other thread's read attempt returns false
        // instead of waiting. It succeeds once this thread releases.
        assertFalse(other.submit<Boolean> { lock.acquireReadLock("other") }.get())
        lock.releaseWriteLock()
        assertTrue(other.submit<Boolean> { lock.acquireReadLock("other") }.get())
        other.shutdown()
    }
}
