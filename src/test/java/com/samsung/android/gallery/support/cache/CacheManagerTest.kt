/*
 * Robolectric test of a disk-only cache in a temporary folder. Bytes added are readable by the
 * writer at once but reach a new instance on the same folder only after commit. Lookups must match
 * on both the cache id and the key.
 */
package com.samsung.android.gallery.support.cache

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CacheManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun open() = CacheManager().apply {
        initialize(CacheManager.getSimpleOptionsWithDiskOnly(folder.root.path, true))
    }

    @Test
    fun committedBytesAreReadBackByANewInstanceOnTheSameFolder() {
        val key = CacheManager.generateKey("/sdcard/DCIM/a.jpg", 100)
        val bytes = byteArrayOf(1, 2, 3, 4)
        val writer = open()
        writer.add(1, key, bytes)
        assertArrayEquals(bytes, writer.getInputStream(1, key)!!.readBytes())
        assertNull(open().getInputStream(1, key))

        writer.commit(1, key)

        val reader = open()
        assertArrayEquals(bytes, reader.getInputStream(1, key)!!.readBytes())
        assertNull(reader.getInputStream(0, key))
        // The same path with dateModified 101 instead of 100 makes a different key, so the lookup
        // misses.
        assertNull(reader.getInputStream(1, CacheManager.generateKey("/sdcard/DCIM/a.jpg", 101)))
        val buffer = BytesBuffer()
        assert(reader.get(1, key, buffer) && buffer.data.contentEquals(bytes))

        // Removal lasts: a fresh instance no longer finds the entry.
        reader.remove(1, key)
        assertNull(open().getInputStream(1, key))
    }
}
