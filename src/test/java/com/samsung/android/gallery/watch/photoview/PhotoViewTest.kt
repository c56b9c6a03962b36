/*
 * Drives a real PhotoView inside a 450x450 FrameLayout using Robolectric's native graphics.
 * photoView builds the activity, wires the default motion control and an optional exit listener,
 * and makes the executor run work inline. It then sets the image with a small preview bitmap,
 * idles the main looper and draws once, so layout and the first scale are settled before any
 * assert. touch builds multi-pointer MotionEvents with explicit event times, so gesture detection
 * sees real intervals between taps and moves. settle lets animations finish before scales are
 * compared.
 */
package com.samsung.android.gallery.watch.photoview

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import com.samsung.android.gallery.watch.abstraction.MediaType
import com.samsung.android.gallery.watch.data.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor

/**
 * J4 and the rules zoom and tiles rest on: a 450x450 PhotoView showing a 4000x3000 JPEG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class PhotoViewTest {
    /**
     * The fit scale for a 4000-wide image in a 450 px view is 450/4000 = 0.1125. Width is the
     * limit, because 3000 × 0.1125 = 337.5 still fits the height.
     */
    private val fit = 450f / 4000f

    private fun item(width: Int, height: Int, orientation: Int, path: String?): MediaItem {
        // path can be null when a test needs only the size and orientation, not any file contents.
        return MediaItem(path, 1L, MediaType.Image, 0L, orientation, 0L, width, height, "a").apply { mMimeType = "image/jpeg" }
    }

    private fun jpeg(): String {
        // Writes a real 4000x3000 JPEG to a temp file so region decoding has a file to read.
        val file = File.createTempFile("large", ".jpg")
        val bitmap = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.BLUE)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return file.path
    }

    private fun photoView(item: MediaItem, exitGestures: MutableList<Boolean>? = null): PhotoView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = FrameLayout(activity)
        val view = PhotoView(activity, null)
        layout.addView(view, FrameLayout.LayoutParams(450, 450))
        activity.setContentView(layout)
        view.setMotionControl(view.createDefaultMotionControl(layout),
            exitGestures?.let { list ->
                object : OnViewerExitGestureListener {
                    override fun onExitGesture(multiPointer: Boolean, exitSwipe: Boolean) {
                        list.add(multiPointer)
                    }
                }
            })
        // Runs posted work on the calling thread, so decoding happens inside the test instead of
        // on a pool.
        view.mExecutor = Executor { it.run() }
        // The 400x300 preview has the same 4:3 shape as the 4000x3000 source.
        view.setImage(item, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        // 100 ms of main-looper time lets posted layout and setup run before the first draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        draw(view)
        return view
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun draw(view: PhotoView) = view.draw(Canvas(Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888)))

    private fun touch(view: PhotoView, time: Long, action: Int, vararg points: Float) {
        // points holds x,y pairs, so the pointer count is half its length. Pointer ids equal their
        // indices, and every event uses downTime 0.
        val count = points.size / 2
        val props = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[it * 2]; y = points[it * 2 + 1]; pressure = 1f; size = 1f } }
        view.dispatchTouchEvent(MotionEvent.obtain(0L, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /** Lets a running scale animation finish. */
    private fun settle(view: PhotoView) {
        // Advances the looper 400 ms so a running scale animation finishes, then draws so the
        // final scale is applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        draw(view)
        draw(view)
    }

    @Test
    fun scaleStaysBetweenFitAndMax() {
        val view = photoView(item(4000, 3000, 0, null))
        assertTrue(view.isReady)
        assertEquals(fit, view.minScale(), 1e-4f)
        assertEquals(fit, view.getCurrentScale(), 1e-4f)
        // 20 is clamped to the maximum of 5, and 0.01 is raised to the fit scale, which also
        // counts as not zoomed.
        view.setScale(20f)
        assertEquals(5f, view.getCurrentScale(), 1e-4f)
        view.setScale(0.01f)
        assertEquals(fit, view.getCurrentScale(), 1e-4f)
        assertFalse(view.isZoomed())
    }

    @Test
    fun zoomPastFitDecodesVisibleTilesAtFullResolution() {
        val view = photoView(item(4000, 3000, 0, jpeg()))
        // At the fit scale the expected sample size is 8, which still leaves 4000/8 = 500 px of
        // width for a 450 px view. At scale 1 there is no subsampling.
        assertEquals(8, view.calculateInSampleSize(fit))
        assertEquals(1, view.calculateInSampleSize(1f))
        view.setScale(1f)
        val deadline = System.currentTimeMillis() + 10000
        // Polls for up to 10 s, idling the looper each time, until region decoding has started.
        while (!view.isRunRegionDecoding() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        draw(view)
        idle()
        val tiles = view.mTileMap!!
        // Levels run from sample size 4 down to 1. The coarse level is decoded in full, level 1
        // only where tiles are visible, and level 2 not at all at scale 1.
        assertEquals(listOf(4, 2, 1), tiles.keys.toList())
        assertTrue(tiles[4]!!.all { it.bitmap != null })
        val visible = tiles[1]!!.filter { it.visible }
        assertTrue(visible.isNotEmpty() && visible.size < tiles[1]!!.size)
        for (tile in visible) {
            // At sample size 1, a tile bitmap is exactly as wide as its file rect, one bitmap
            // pixel per source pixel.
            assertEquals(tile.fileSRect!!.width(), tile.bitmap!!.width)
        }
        assertTrue(tiles[2]!!.none { it.bitmap != null })
    }

    @Test
    fun tileRectsUndoTheExifRotation() {
        // The display rect (0,0,100,200) is mapped back into the 4000x3000 file. At 180, for
        // example, both axes flip: left = 4000 − 100 = 3900 and top = 3000 − 200 = 2800. At 90 and
        // 270, width and height swap.
        val expected = mapOf(
            90 to Rect(0, 2900, 200, 3000),
            180 to Rect(3900, 2800, 4000, 3000),
            270 to Rect(3800, 0, 4000, 100)
        )
        for ((orientation, rect) in expected) {
            val view = photoView(item(4000, 3000, orientation, null))
            val target = Rect()
            view.fileSRect(Rect(0, 0, 100, 200), target)
            assertEquals("$orientation", rect, target)
        }
    }

    @Test
    fun doubleTapZoomsInAndBack() {
        val view = photoView(item(4000, 3000, 0, null))
        val now = SystemClock.uptimeMillis()
        // Two taps at the center, 150 ms apart, make a double tap. The first zooms to 1 and the
        // second returns to fit.
        touch(view, now, MotionEvent.ACTION_DOWN, 225f, 225f)
        touch(view, now + 50, MotionEvent.ACTION_UP, 225f, 225f)
        touch(view, now + 150, MotionEvent.ACTION_DOWN, 225f, 225f)
        touch(view, now + 200, MotionEvent.ACTION_UP, 225f, 225f)
        settle(view)
        assertEquals(1f, view.getCurrentScale(), 1e-4f)

        // Starts a second pair a full second later, so it is not read as part of the first double
        // tap.
        val later = SystemClock.uptimeMillis() + 1000
        touch(view, later, MotionEvent.ACTION_DOWN, 225f, 225f)
        touch(view, later + 50, MotionEvent.ACTION_UP, 225f, 225f)
        touch(view, later + 150, MotionEvent.ACTION_DOWN, 225f, 225f)
        touch(view, later + 200, MotionEvent.ACTION_UP, 225f, 225f)
        settle(view)
        assertEquals(fit, view.getCurrentScale(), 1e-4f)
    }

    @Test
    fun pinchOutZoomsAndDragPans() {
        val view = photoView(item(4000, 3000, 0, null))
        val t = SystemClock.uptimeMillis()
        // Packs pointer index 1 into the action bits, for the second finger's down and up.
        val pointer2Down = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val pointer2Up = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(view, t, MotionEvent.ACTION_DOWN, 125f, 225f)
        touch(view, t + 10, pointer2Down, 125f, 225f, 325f, 225f)
        // Each step moves both fingers 10 px outward, from 200 px apart to 400 px apart.
        for (i in 1..10) {
            touch(view, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 125f - i * 10, 225f, 325f + i * 10, 225f)
        }
        touch(view, t + 250, pointer2Up, 25f, 225f, 425f, 225f)
        touch(view, t + 260, MotionEvent.ACTION_UP, 25f, 225f)
        draw(view)
        val zoomed = view.getCurrentScale()
        // Asserts a lower bound, more than 1.5 times fit, rather than an exact scale.
        assertTrue(zoomed > fit * 1.5f)

        val x = view.getScaledPosition()!!.x
        val s = SystemClock.uptimeMillis() + 1000
        // Drags one finger 100 px to the right in 20 px steps. The scale must not change, and the
        // scaled x position must grow.
        touch(view, s, MotionEvent.ACTION_DOWN, 200f, 225f)
        for (i in 1..5) {
            touch(view, s + i * 20, MotionEvent.ACTION_MOVE, 200f + i * 20, 225f)
        }
        touch(view, s + 120, MotionEvent.ACTION_UP, 300f, 225f)
        assertEquals(zoomed, view.getCurrentScale(), 1e-4f)
        assertTrue(view.getScaledPosition()!!.x > x)
    }

    @Test
    fun pinchInAtFitIsAnExitGesture() {
        val exits = ArrayList<Boolean>()
        val view = photoView(item(4000, 3000, 0, null), exits)
        val t = SystemClock.uptimeMillis()
        // Starts at fit with the fingers 400 px apart, then closes them 30 px each per step, down
        // to 100 px apart.
        touch(view, t, MotionEvent.ACTION_DOWN, 25f, 225f)
        touch(view, t + 10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 25f, 225f, 425f, 225f)
        for (i in 1..5) {
            touch(view, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 25f + i * 30, 225f, 425f - i * 30, 225f)
        }
        // Every exit callback reports multiPointer true, and the scale stays at fit instead of
        // going below it.
        assertTrue(exits.isNotEmpty() && exits.all { it })
        assertEquals(fit, view.getCurrentScale(), 1e-4f)
    }
}
