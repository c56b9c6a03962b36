/*
 * Builds the shared fixture for tests that drive the app's data and screens without the launcher
 * path. setUp() must run first. It hands the application to AppResources, grants the launch
 * permission group, registers MediaStoreProvider and starts CacheManager with a disk-only cache
 * under the app's cache folder. image() and insert() then put real files and their rows in place,
 * and item() reads a row back the way the pictures list does. waitUntil(), idle() and drain() step
 * the main looper and the blackboard's background deliveries, so assertions see work that has
 * finished.
 */
package com.samsung.android.gallery.watch

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.cache.CacheManager
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.RuntimePermissionUtil
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.data.MediaItemLoader
import com.samsung.android.gallery.watch.data.MediaUri
import host.media.MediaStoreProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Test setup: the app context, the media provider stand-in, the disk cache, real image files.
 */
object TestMedia {
    /**
     * These fixed bytes are written for any name ending in .gif; the width and height arguments
     * are not applied to them.
     */
    private val GIF_1X1 = byteArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0,
            0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B)

    fun setUp(): Application {
        val app = RuntimeEnvironment.getApplication()
        AppResources.setContext(app)
        // The spread operator passes each permission of the group as a separate argument.
        shadowOf(app).grantPermissions(*RuntimePermissionUtil.LAUNCH_PERMISSION_GROUP)
        MediaStoreProvider.register()
        // The cache is initialised here so that code reaching CacheManager finds it already set
        // up, on disk only, under cacheDir.
        CacheManager.getInstance().initialize(CacheManager.getSimpleOptionsWithDiskOnly(app.cacheDir.path, true))
        return app
    }

    /**
     * A real image file in the app's files folder; orientation goes into its EXIF data.
     */
    fun image(name: String, width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_UNDEFINED): File {
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        // GIFs return early: no bitmap is drawn and the orientation argument is ignored.
        if (name.endsWith(".gif")) {
            file.writeBytes(GIF_1X1)
            return file
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // Only the suffix decides the format: ".png" gives PNG, and every other name, ".webp"
        // included, gets JPEG bytes.
        val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        file.outputStream().use { bitmap.compress(format, 90, it) }
        // An undefined orientation writes no EXIF tag at all. Any other value is stored as its
        // number, and saveAttributes rewrites the file in place.
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()) }.saveAttributes()
        }
        return file
    }

    /**
     * dateAdded is passed through unchanged, and the returned Uri names the new row.
     */
    fun insert(file: File, dateAdded: Long): Uri =
            MediaStoreProvider.insertImage(RuntimeEnvironment.getApplication(), file, dateAdded)

    /**
     * The item of a media row, as the pictures list reads it.
     */
    fun item(uri: Uri): MediaItem {
        // A null cursor fails with a NullPointerException through !!, and use closes the cursor
        // once the item is built.
        return RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)!!.use {
            // This positions the cursor on the single row of the Uri before the loader reads its
            // columns.
            it.moveToFirst()
            MediaItemLoader.load(it)
        }
    }

    /**
     * Runs the main looper, moving the clock on, until the condition holds.
     */
    fun waitUntil(condition: () -> Boolean) {
        // The 10 s limit is measured in real time, not looper time.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Throws IllegalStateException "timed out" when the limit passes. The condition is
            // tested before any idling, so a condition that already holds returns at once.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round moves the looper clock 50 ms so delayed posts and animations fire; the 10
            // ms sleep gives worker threads time to post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Lets the given time pass on the main looper's clock, with the other threads running along.
     */
    fun idle(millis: Long) {
        // Runs whole 50 ms steps only: idle(120) runs two steps, or 100 ms, and anything under 50
        // runs none.
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Waits until the blackboard's background deliveries published so far have run.
     */
    fun drain(bb: Blackboard) {
        val latch = CountDownLatch(1)
        // The listener counts the latch down when the blackboard delivers the drain event on its
        // own thread.
        val info = SubscriberInfo("test://drain", SubscriberListener { _, _ -> latch.countDown() })
        bb.subscribe(info)
        bb.publishEvent("test://drain", null)
        // check throws IllegalStateException if no delivery arrives within 10 s.
        check(latch.await(10, TimeUnit.SECONDS))
        // The listener is removed so later drains on the same blackboard don't reach a latch that
        // is already open.
        bb.unsubscribe(info)
    }

    /**
     * The Uri is read from MediaUri again on each access.
     */
    val imagesUri: Uri get() = MediaUri.getImageUri()
}
