/*
 * Loads small thumbnails through the ThumbnailLoader singleton and checks where each result comes
 * from. load turns the listener callback into a blocking call with a 10-second limit. The first
 * test follows one picture from a decode of its file, into the memory cache, and after a memory
 * trim and the file's deletion, back out of the disk cache. Each test calls open first and close
 * in a finally block, so the singleton is shut even when an assertion fails.
 */
package com.samsung.android.gallery.watch.thumbnail

import android.app.Application
import android.graphics.Bitmap
import androidx.exifinterface.media.ExifInterface
import com.samsung.android.gallery.watch.TestMedia
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailLoadedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThumbnailLoaderTest {

    private fun load(loader: ThumbnailLoader, item: MediaItem): Bitmap? {
        val result = CompletableFuture<Bitmap?>()
        // Only the bitmap is used from the callback, and a null bitmap completes the future too,
        // which the broken-file test relies on.
        loader.loadThumbnail(item, ThumbKind.SMALL_KIND, ThumbnailLoadedListener { bitmap, _, _ -> result.complete(bitmap) })
        // Throws TimeoutException if the listener is never called within 10 seconds.
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun thumbnailComesFromTheFileThenFromMemoryThenFromTheDiskCache() {
        TestMedia.setUp()
        val file = TestMedia.image("rotated.jpg", 400, 300, ExifInterface.ORIENTATION_ROTATE_90)
        val item = TestMedia.item(TestMedia.insert(file, 100))
        // The row carries the EXIF rotation as 90.
        assertEquals(90, item.orientation)
        val loader = ThumbnailLoader.getInstance()
        loader.open()
        try {
            // the shorter side stays at or above the small kind's lower bound (90): 400x300 / 2
            val bitmap = load(loader, item)!!
            // The bitmap keeps the file's 200 by 150 shape, so the rotation is not applied to
            // these dimensions.
            assertEquals(200, bitmap.width)
            assertEquals(150, bitmap.height)
            // The same object, not a copy, sits in the memory cache under the item's key.
            assertSame(bitmap, loader.getMemCache(item.thumbCacheKey, ThumbKind.SMALL_KIND))

            // After this trim the memory cache has no entry for the item, as the next assertion
            // checks.
            loader.trimMemory(80)
            assertNull(loader.getMemCache(item.thumbCacheKey, ThumbKind.SMALL_KIND))
            // The disk cache is written in the background, so the test waits for the entry before
            // removing the source.
            TestMedia.waitUntil { loader.getBitmapFromDiskCache(item, ThumbKind.SMALL_KIND) != null }
            // With the file gone, the second load can only succeed from the disk cache.
            file.delete()
            val cached = load(loader, item)
            assertNotNull(cached)
            assertEquals(200, cached!!.width)
        } finally {
            loader.close()
        }
    }

    @Test
    fun aBrokenFileGivesNoThumbnail() {
        TestMedia.setUp()
        val file = TestMedia.image("broken.jpg", 40, 30)
        val item = TestMedia.item(TestMedia.insert(file, 100))
        // Overwritten after the insert, so the row still points at a file that no longer decodes,
        // and the listener receives null.
        file.writeText("not an image")
        val loader = ThumbnailLoader.getInstance()
        loader.open()
        try {
            assertNull(load(loader, item))
        } finally {
            loader.close()
        }
    }
}
