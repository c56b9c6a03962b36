/*
 * Robolectric tests of support helpers: argument handling in uri strings, file extensions, rect
 * rotation and cropping, and the main-thread timer.
 */
package com.samsung.android.gallery.support.utils

import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import com.samsung.android.gallery.support.blackboard.key.DataKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SupportUtilsTest {

    @Test
    fun argumentsCarryAnEncodedDataKeyThroughAViewerUri() {
        // true drops the old arguments, so old later reads as the default -1; false keeps them, as
        // the ?a=1 case shows.
        val url = ArgumentsUtil.appendUriKey("location://pictures?old=1", "/viewer", true)
        val item = "data://mediaItem/12?x=1&y=2"
        // The item value holds ?, & and =, yet getArgValue returns it intact.
        val uri = ArgumentsUtil.appendArgs(ArgumentsUtil.appendArgs(url, "position", "3"), "media_item", item)

        assertEquals("location://pictures/viewer", ArgumentsUtil.removeArgs(uri))
        assertEquals(item, ArgumentsUtil.getArgValue(uri, "media_item"))
        assertEquals(3, ArgumentsUtil.getArgValue(uri, "position", -1))
        assertEquals(-1, ArgumentsUtil.getArgValue(uri, "old", -1))
        assertEquals("location://pictures/viewer?a=1", ArgumentsUtil.appendUriKey("location://pictures?a=1", "/viewer", false))
        // getViewerDataKey drops /viewer but keeps the arguments.
        assertEquals(item, ArgumentsUtil.getArgValue(DataKey.getViewerDataKey(uri), "media_item"))
        assertEquals("location://pictures", ArgumentsUtil.removeArgs(DataKey.getViewerDataKey(uri)!!))
    }

    @Test
    fun fileExtensionIsTheTextAfterTheLastDot() {
        assertEquals("jpg", FileUtils.getExtension("/sdcard/DCIM/a.b.jpg"))
        assertEquals(".jpg", FileUtils.getExtension("/sdcard/DCIM/a.b.jpg", true))
        // With no dot the result is empty, even when the dot is asked for.
        assertEquals("", FileUtils.getExtension("/sdcard/DCIM/IMG_0001", true))
    }

    @Test
    fun rectsTurnWithTheImage() {
        val rect = Rect(10, 5, 30, 15)
        assertEquals(Rect(rect), RectUtils.getRotatedRect(rect, 100, 50, 0))
        // For 90 degrees in a 100x50 image, left becomes 50-15=35, top becomes 10, right 50-5=45
        // and bottom 30.
        assertEquals(Rect(35, 10, 45, 30), RectUtils.getRotatedRect(rect, 100, 50, 90))
        // For 180 degrees both axes mirror: 100-30=70, 50-15=35, 100-10=90, 50-5=45.
        assertEquals(Rect(70, 35, 90, 45), RectUtils.getRotatedRect(rect, 100, 50, 180))
        assertEquals(Rect(5, 70, 15, 90), RectUtils.getRotatedRect(rect, 100, 50, 270))
    }

    @Test
    fun centreCropsKeepTheTargetAspectInsideTheSource() {
        // A square target in 400x300 gives a 300x300 crop starting at (400-300)/2=50. A 2:1 target
        // in 300x400 gives 300x150 starting at (400-150)/2=125.
        assertEquals(Rect(50, 0, 350, 300), RectUtils.createCenterCropRect(400, 300, 100, 100))
        assertEquals(Rect(0, 125, 300, 275), RectUtils.createCenterCropRect(300, 400, 200, 100))
        assertNull(RectUtils.createCenterCropRect(300, 400, 0, 100))

        val square = Rect(10, 20, 110, 70)
        // Edits the rect in place: 100x50 becomes 50x50, and its left moves by 25 to 35.
        RectUtils.getCenterCropRect(square)
        assertEquals(Rect(35, 20, 85, 70), square)

        assertTrue(RectUtils.isValidRect(RectF(0.5f, 0.5f, 1.5f, 1f)))
        // Relative coordinates scale by 100 and the right edge 1.5 ends at 100; a rect starting
        // past 1 gives null.
        assertEquals(Rect(50, 50, 100, 100), RectUtils.getSmartCropRectWithLimit(RectF(0.5f, 0.5f, 1.5f, 1f), 100, 100))
        assertNull(RectUtils.getSmartCropRectWithLimit(RectF(1.2f, 0f, 1.5f, 1f), 100, 100))
    }

    @Test
    fun timerFiresOnceOnTheMainThreadUnlessStopped() {
        val fired = ArrayList<Pair<Int, Boolean>>()
        val listener = object : Timer.OnTimer {
            override fun onTimer(id: Int) {
                fired.add(id to (Looper.myLooper() == Looper.getMainLooper()))
            }
        }
        Timer.startTimer(1, 100L, listener)
        // Restarting id 1 replaces its 100 ms delay with 200 ms, so nothing has fired at 150 ms
        // and it fires once by 250 ms. Id 2 is stopped and never fires.
        Timer.startTimer(1, 200, listener)
        Timer.startTimer(2, 100L, listener)
        Timer.stopTimer(2)
        assertTrue(Timer.isTimerRunning(1))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertTrue(fired.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        assertEquals(listOf(1 to true), fired)
        assertFalse(Timer.isTimerRunning(1))
        assertFalse(Timer.isTimerRunning(2))
    }
}
