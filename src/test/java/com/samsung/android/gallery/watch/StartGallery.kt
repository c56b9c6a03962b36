/*
 * Runs the watch gallery under Robolectric as a command, and gives the other watch tests their
 * image and launch helpers. start() reads the folder named by the gallery.images property and adds
 * its images to MediaStoreProvider, oldest first. It then launches GalleryWatchActivity through
 * launch(), draws the decor view into a bitmap, writes that bitmap as a PNG and prints the tag of
 * the top fragment. launch() grants the permission group before the activity is built. settle()
 * alternates main-looper idling with real sleeps, so the app's worker threads can finish while the
 * looper clock moves on. addImages has to run before launch so the grid finds rows when it first
 * queries.
 */
package com.samsung.android.gallery.watch

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.RuntimePermissionUtil
import com.samsung.android.gallery.watch.activity.GalleryWatchActivity
import host.media.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command: the app under Robolectric, the Android host here. The image files of the
 * folder -Dgallery.images go into the media provider stand-in; GalleryWatchActivity starts as the
 * launcher starts it, with the media permission granted; once the main looper settles, a PNG of
 * the window goes to -Dgallery.png and the tag of the fragment on top is printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartGallery.WATCH)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartGallery {

    @Test
    fun start() {
        // A missing property fails at once with the message shown. A folder that doesn't exist or
        // can't be listed makes listFiles return null, which orEmpty turns into no images.
        val folder = File(System.getProperty("gallery.images") ?: error("-Dgallery.images=<folder> is missing"))
        // The regex ignores case and must match the whole name, so "a.JPG" and "b.jpeg" pass but
        // "c.jpg.txt" does not. Sorting by modification time inserts the oldest file first.
        addImages(folder.listFiles().orEmpty().filter { it.name.matches(IMAGE_NAME) }.sortedBy { it.lastModified() })
        val activity = launch(true).get()
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; under NATIVE graphics mode, draw
        // renders real pixels into it.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect. Without the gallery.png property
        // the file is written to the working directory under that name.
        FileOutputStream(System.getProperty("gallery.png", "gallery.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(activity.getTopFragmentTag())
    }

    companion object {
        const val WATCH = "w227dp-h227dp-round-watch-xhdpi"
        private val IMAGE_NAME = Regex("(?i).*\\.(jpe?g|png|gif|webp|bmp)")

        /** Registers the media provider stand-in and adds the files, added at their modification time. */
        fun addImages(files: List<File>) {
            // The provider is registered before any insert, so the rows land where the app's
            // queries look.
            MediaStoreProvider.register()
            // dateAdded is in seconds, and integer division drops the fraction: a file last
            // modified at 5_500 ms gets 5.
            files.forEach { MediaStoreProvider.insertImage(RuntimeEnvironment.getApplication(), it, it.lastModified() / 1000) }
        }

        /** Writes count JPEGs into the folder, each a second newer than the one before, and adds them. */
        fun addJpegs(folder: File, count: Int): List<File> {
            val files = (0 until count).map { i ->
                File(folder, "image$i.jpg").apply {
                    val bitmap = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888)
                    // Opaque black ORed with i steps of 0x0A0F1B gives each image its own colour;
                    // for example, i = 2 adds 0x141E36. Carries past 24 bits fall into alpha bits
                    // that are already all ones, so every image stays opaque, even the 30 that the
                    // rotary test writes.
                    bitmap.eraseColor(0xFF000000.toInt() or (i * 0x0A0F1B))
                    outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    // A fixed base plus i seconds makes each higher index newer, so the grid,
                    // which shows the newest first, lists the files in reverse.
                    setLastModified(1_600_000_000_000L + i * 1000L)
                }
            }
            addImages(files)
            return files
        }

        /** Starts the activity as the launcher does, and lets it settle once it may show the grid. */
        fun launch(granted: Boolean): ActivityController<GalleryWatchActivity> {
            if (granted) {
                // The permissions are granted before the activity is built, so they are already in
                // place when the activity starts.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*RuntimePermissionUtil.LAUNCH_PERMISSION_GROUP)
            }
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // setup() takes the activity through create, start, post-create, resume and visible.
            val controller = Robolectric.buildActivity(GalleryWatchActivity::class.java, intent).setup()
            // Without the permission, the work posted at start runs only once, with no wait for a
            // grid.
            if (granted) settle(controller.get()) else shadowOf(Looper.getMainLooper()).idle()
            return controller
        }

        /**
         * Runs the main looper, beside the app's own threads, until the grid reports its thumbnails
         * loaded or shows the add-images view (at most 10 s of either clock).
         */
        fun settle(activity: GalleryWatchActivity, done: () -> Boolean = { isShown(activity) }) {
            // 200 rounds of 50 ms looper time plus 50 ms of real sleep set the 10 s limit on each
            // clock. When the rounds run out the method simply returns, and the caller's
            // assertions decide the outcome.
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // The condition is checked right after each idle, so a condition that holds on the
                // first pass costs one 50 ms idle and no sleep.
                if (done()) return
                Thread.sleep(50)
            }
        }

        private fun isShown(activity: GalleryWatchActivity): Boolean {
            // The blackboard is looked up by the activity's toString. A non-empty entry under the
            // thumbnail-load key counts as shown, and so does a visible empty view when there are
            // no pictures.
            return !Blackboard.getInstance(activity.toString()).isEmpty("lifecycle://on_thumbnail_load_done") ||
                    activity.findViewById<View>(R.id.empty_view)?.visibility == View.VISIBLE
        }
    }
}
