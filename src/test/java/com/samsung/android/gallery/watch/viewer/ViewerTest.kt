/*
 * Builds real JPEGs and a two-frame GIF, launches the gallery and drives the viewer through taps,
 * pager moves, a pinch and back. add sets last-modified times so that grid position matches list
 * order, and openCell taps a cell and waits for ViewerFragment and its pager. await idles the main
 * looper in 20 ms steps between real sleeps. Pages are checked by the bitmap stored in the
 * activity's Blackboard and by the centre pixel of the drawn PhotoView. The last test reads the
 * GIF resource through QuramAGIFDecoder directly, with a slow stream and with a failing one.
 */
package com.samsung.android.gallery.watch.viewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obrovio.agifDecoder.QuramAGIFDecoder
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.StartGallery
import com.samsung.android.gallery.watch.activity.GalleryWatchActivity
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.pictures.recyclerview.PicturesFragment
import com.samsung.android.gallery.watch.photoview.PhotoView
import com.samsung.android.gallery.watch.viewer.container.ViewerFragment
import com.samsung.android.gallery.watch.viewer.gif2.GifViewHolder2
import com.samsung.android.gallery.watch.viewer.image.ImageViewerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.time.Duration

/**
 * J3 and J5 from the launched app: a tap on a grid cell opens the viewer on that picture, a swipe
 * shows the next one, back returns to the grid; a GIF plays in the viewer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartGallery.WATCH)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** Files, each a second newer than the one before: the grid shows the last one first. */
    private fun add(vararg files: File) {
        // Each file is 1000 ms newer than the one before it.
        files.forEachIndexed { i, file -> file.setLastModified(1_600_000_000_000L + i * 1000L) }
        StartGallery.addImages(files.toList())
    }

    private fun jpeg(name: String, color: Int): File {
        val file = folder.newFile(name)
        // 800 by 600 pixels, the source width checked later.
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            // check throws IllegalStateException, with the condition's label in the message.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Advances the main looper's clock by 20 ms and runs what falls due, and the real
            // sleep lets decode threads finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    private fun openCell(position: Int): GalleryWatchActivity {
        val activity = StartGallery.launch(true).get()
        val list = activity.findViewById<RecyclerView>(R.id.my_recycler_view)!!
        (list.findViewHolderForAdapterPosition(position) as ListViewHolder).itemView.performClick()
        await("viewer") { top(activity) is ViewerFragment && activity.findViewById<ViewPager2>(R.id.view_pager) != null }
        return activity
    }
    private fun top(activity: GalleryWatchActivity) = activity.supportFragmentManager.findFragmentById(R.id.content)

    private fun page(activity: GalleryWatchActivity, position: Int): ImageViewerHolder<*, *, *>? {
        return (top(activity) as ViewerFragment).getContentViewHolder(position) as ImageViewerHolder<*, *, *>?
    }

    private fun centerColor(view: PhotoView): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Reads the centre pixel of the view as drawn into a fresh bitmap of its own size.
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }

    private fun near(color: Int, expected: Int): Boolean {
        // Each channel may be off by up to 39, which leaves room for JPEG compression.
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40 &&
                Math.abs(Color.blue(color) - Color.blue(expected)) < 40
    }

    @Test
    fun tapOpensThePictureSwipeShowsTheNextBackReturnsToTheGrid() {
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
        // Reversed, p2 is the oldest and p0 the newest, so grid position i shows colors[i]:
        // position 1 is green.
        add(*colors.mapIndexed { i, color -> jpeg("p$i.jpg", color) }.reversed().toTypedArray())
        val activity = openCell(1)
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)!!
        assertEquals(1, pager.currentItem)
        // Blackboard instances are keyed by the activity's string form, the same key the viewer's
        // bitmaps are found under here.
        val blackboard = Blackboard.getInstance("$activity")
        for (position in listOf(1, 2)) {
            if (position == 2) {
                pager.currentItem = 2
            }
            await("full bitmap of page $position") {
                val page = page(activity, position)
                val item = page?.getMediaItem()
                // The bitmap stored for the item must be wider than 128 px, the condition this
                // wait labels as the full bitmap.
                val bitmap = item?.let { blackboard.read<Bitmap?>("data://bitmap/viewer/" + it.simpleHashCode) }
                page != null && bitmap != null && bitmap.width > 128 && page.mPhotoView.visibility == View.VISIBLE &&
                        near(centerColor(page.mPhotoView), colors[position]) && page.mPhotoView.isReady
            }
            // The PhotoView reports the file's full width of 800, not a scaled one.
            assertEquals(800, page(activity, position)!!.mPhotoView.getSourceWidth())
        }
        activity.onBackPressed()
        await("grid") { top(activity) is PicturesFragment<*, *> }
        val list = activity.findViewById<RecyclerView>(R.id.my_recycler_view)!!
        // Back on the grid, the cell at position 1 is bound again.
        assertTrue(list.findViewHolderForAdapterPosition(1) != null)
    }

    @Test
    fun pinchInAtFitLeavesTheViewer() {
        add(jpeg("p0.jpg", Color.RED), jpeg("p1.jpg", Color.GREEN))
        val activity = openCell(0)
        val blackboard = Blackboard.getInstance("$activity")
        await("page") {
            val item = page(activity, 0)?.getMediaItem()
            item != null && blackboard.read<Bitmap?>("data://bitmap/viewer/" + item.simpleHashCode) != null && page(activity, 0)!!.mPhotoView.width > 0
        }
        val view = page(activity, 0)!!.mPhotoView
        val y = view.height / 2f
        val w = view.width.toFloat()
        val t = android.os.SystemClock.uptimeMillis()
        fun touch(time: Long, action: Int, vararg points: Float) {
            // points holds x,y pairs, so six floats make three pointers with ids 0 to 2.
            val count = points.size / 2
            val props = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[it * 2]; this.y = points[it * 2 + 1]; pressure = 1f; size = 1f } }
            view.dispatchTouchEvent(MotionEvent.obtain(0L, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        touch(t, MotionEvent.ACTION_DOWN, 10f, y)
        // The second finger goes down as pointer index 1, encoded in the action's index bits.
        touch(t + 10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10f, y, w - 10f, y)
        for (i in 1..5) {
            // Each step moves both fingers w/12 inward, so after five steps the gap shrinks from w
            // - 20 to w/6 - 20; no up event follows.
            touch(t + 10 + i * 20, MotionEvent.ACTION_MOVE, 10f + i * w / 12, y, w - 10f - i * w / 12, y)
        }
        await("grid") { top(activity) is PicturesFragment<*, *> }
    }

    @Test
    fun gifPlaysInTheViewer() {
        val gif = folder.newFile("two.gif")
        // two_frames.gif is copied from test resources, which the test expects to hold a blue
        // frame and a red frame.
        javaClass.getResourceAsStream("/two_frames.gif")!!.use { input -> gif.outputStream().use { input.copyTo(it) } }
        add(gif)
        val activity = openCell(0)
        await("GIF page") { page(activity, 0) is GifViewHolder2 && page(activity, 0)!!.mPhotoView.width > 0 }
        val view = page(activity, 0)!!.mPhotoView
        await("second frame") { near(centerColor(view), Color.BLUE) }
        // Seeing red after blue shows that the animation goes on past its second frame.
        await("first frame again") { near(centerColor(view), Color.RED) }
    }

    @Test
    fun gifDecoderReadsAStreamToItsEndAndStaysEmptyWhenTheReadFails() {
        val bytes = javaClass.getResourceAsStream("/two_frames.gif")!!.use { it.readBytes() }
        // a stream that hands over 16 bytes at a time
        val trickle = object : FilterInputStream(ByteArrayInputStream(bytes)) {
            // available and read both cap at 16 bytes, so the decoder has to loop until the stream
            // ends to find both frames.
            override fun available() = minOf(16, super.available())
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 16))
        }
        assertEquals(2, QuramAGIFDecoder(trickle).numOfFrame)
        val failing = object : InputStream() {
            override fun available() = bytes.size
            // read(b, off, len) of InputStream calls read(), so the first read throws, and the
            // decoder must come out with 0 frames instead of failing.
            override fun read(): Int = throw IOException("gone")
        }
        assertEquals(0, QuramAGIFDecoder(failing).numOfFrame)
    }
}
