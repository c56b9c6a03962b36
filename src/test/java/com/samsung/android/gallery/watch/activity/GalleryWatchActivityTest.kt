/*
 * Checks GalleryWatchActivity as the launcher starts it on the round-watch configuration. It
 * covers the pictures grid, the empty view, the permission flow, rotary and swipe input, back
 * handling and the fragment and location stacks. Each test writes its own JPEGs into a temporary
 * folder through StartGallery.addJpegs, then launches through StartGallery.launch, which grants
 * the permission or not and settles the main looper. The controller is kept so tearDown can finish
 * the activity's lifecycle. State is read from views and from the activity's Blackboard, found by
 * the activity's toString, whose debug keys hold the fragment tag and location stacks.
 */
package com.samsung.android.gallery.watch.activity

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.utils.RuntimePermissionUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.StartGallery
import com.samsung.android.gallery.watch.TestMedia
import com.samsung.android.gallery.watch.dialog.permission.PermissionRationaleDialog
import com.samsung.android.gallery.watch.listview.GalleryListView
import com.samsung.android.gallery.watch.listview.ListViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Stack

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartGallery.WATCH)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryWatchActivityTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards. The get: target puts
     * the rule annotation on the getter, where JUnit looks for it.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Stays null when a test launches nothing; launch sets it so tearDown can reach the activity.
     */
    private var controller: ActivityController<GalleryWatchActivity>? = null

    @After
    fun tearDown() {
        // The ?. chain does nothing when no controller was stored.
        controller?.pause()?.stop()?.destroy()
    }

    /** Writes count JPEGs, each a second newer than the one before, into the provider stand-in. */
    private fun addImages(count: Int): List<File> = StartGallery.addJpegs(folder.root, count)

    /**
     * granted defaults to true, and the controller is stored before the activity is returned.
     */
    private fun launch(granted: Boolean = true) = StartGallery.launch(granted).also { controller = it }.get()

    /**
     * !! fails the test at once if the grid view is missing from the layout.
     */
    private fun listOf(activity: GalleryWatchActivity) = activity.findViewById<GalleryListView>(R.id.my_recycler_view)!!

    private fun blackboard(activity: GalleryWatchActivity) = Blackboard.getInstance(activity.toString())

    @Test
    fun launchShowsThePicturesNewestFirstWithThumbnails() {
        val files = addImages(5)
        val activity = launch()

        // The tag is the pictures location followed by '@' and a suffix.
        assertTrue(activity.getTopFragmentTag()!!.startsWith("location://pictures@"))
        val list = listOf(activity)
        assertEquals(5, list.itemCount)
        // Each of the five positions needs a bound holder, because the cast fails on null. The
        // expected order reverses the files, since each one was written a second newer than the
        // one before.
        val paths = (0 until 5).map { (list.findViewHolderForAdapterPosition(it) as ListViewHolder).getMediaItem()!!.path }
        assertEquals(files.reversed().map { it.path }, paths)
        // Only the children currently attached are checked for a loaded thumbnail drawable.
        for (i in 0 until list.childCount) {
            val holder = list.getChildViewHolder(list.getChildAt(i)) as ListViewHolder
            assertFalse(holder.getMediaItem()!!.isBroken)
            assertTrue(holder.getImage()!!.drawable != null)
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_view)!!.visibility)
    }

    @Test
    fun launchWithNoPicturesShowsTheAddImagesView() {
        // Adding zero images still registers the provider, so the grid's query returns an empty
        // result rather than failing.
        addImages(0)
        val activity = launch()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_view)!!.visibility)
        assertEquals(View.GONE, listOf(activity).visibility)
        // isShown is true only if this view and all of its ancestors are visible.
        assertTrue(activity.findViewById<View>(R.id.add_item_clickable_layout)!!.isShown)
    }

    @Test
    fun launchWithoutPermissionAsksForItAndLoadsTheGridOnceGranted() {
        addImages(3)
        val activity = launch(false)

        // No fragment is committed while the permission is missing.
        assertNull(activity.getTopFragmentTag())
        assertTrue(ShadowDialog.getLatestDialog() is PermissionRationaleDialog)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*RuntimePermissionUtil.LAUNCH_PERMISSION_GROUP)
        // Pausing and resuming makes the activity check the permission again, now that it is
        // granted.
        controller!!.pause().resume()
        // The test settles by hand because launch(false) idled only once.
        StartGallery.settle(activity)
        assertEquals(3, listOf(activity).itemCount)
    }

    @Test
    fun theRationaleDialogOpensTheAppsSettingsOrEndsTheApp() {
        addImages(0)
        val activity = launch(false)
        val dialog = ShadowDialog.getLatestDialog()

        // The settings button opens the app-details screen for this package and closes the dialog,
        // but leaves the activity running.
        dialog.findViewById<View>(R.id.setting_button)!!.performClick()
        val settings = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        // Resuming without the permission brings the dialog back, so getLatestDialog now returns
        // that new one, and its cancel button ends the activity.
        controller!!.pause().resume()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel_button)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDueRationaleAsksTheSystemForThePermission() {
        addImages(0)
        val controller = StartGallery.launch(false).also { controller = it }
        // Robolectric's package manager shadow is told to answer the rationale query with true for
        // each permission of the group.
        RuntimePermissionUtil.LAUNCH_PERMISSION_GROUP.forEach {
            shadowOf(controller.get().packageManager).setShouldShowRequestPermissionRationale(it, true)
        }
        // When a rationale is due, resuming asks the system for the permission instead of showing
        // the dialog, and the shadow records that request.
        controller.pause().resume()

        val request = shadowOf(controller.get()).lastRequestedPermission
        // The whole group is requested, in the group's own order.
        assertEquals(RuntimePermissionUtil.LAUNCH_PERMISSION_GROUP.toList(), request.requestedPermissions.toList())
    }

    @Test
    fun rotaryScrollMovesTheGrid() {
        // 30 images make the grid taller than the screen, so it has room to scroll.
        addImages(30)
        val activity = launch()
        val list = listOf(activity)
        val before = list.computeVerticalScrollOffset()

        // A single pointer with AXIS_SCROLL set to -1; the test checks only that the offset
        // changed, not in which direction.
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_SCROLL, -1f) }
        val properties = MotionEvent.PointerProperties().apply { id = 0 }
        val now = SystemClock.uptimeMillis()
        // The arguments are downTime, eventTime, action, pointerCount, properties, coords,
        // metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source and flags.
        // The rotary-encoder source is what marks the event as rotary input.
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, arrayOf(properties), arrayOf(coords),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0)
        activity.dispatchGenericMotionEvent(event)
        // Runs the scrolling that the event started on the main looper.
        shadowOf(Looper.getMainLooper()).idle()

        assertNotEquals(before, list.computeVerticalScrollOffset())
    }

    @Test
    fun swipeDismissOfTheFirstScreenFinishesTheActivity() {
        addImages(2)
        val activity = launch()
        // The swipe goes to the first child of the view whose id is content.
        val root = activity.findViewById<View>(R.id.content)!!.let { (it as android.view.ViewGroup).getChildAt(0) }
        val start = SystemClock.uptimeMillis()
        // Five events 20 ms apart, all at y 100: a down at x 10, moves to 70, 210 and 410, then an
        // up at 410. That is a 400 px rightward drag in 80 ms.
        listOf(0f to MotionEvent.ACTION_DOWN, 60f to MotionEvent.ACTION_MOVE, 200f to MotionEvent.ACTION_MOVE,
                400f to MotionEvent.ACTION_MOVE, 400f to MotionEvent.ACTION_UP).forEachIndexed { i, (x, action) ->
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20L, action, 10f + x, 100f, 0))
        }
        // The dismiss animation runs on the main looper; the finish request is delivered on the
        // blackboard's worker thread.
        TestMedia.waitUntil { activity.isFinishing }
    }

    @Test
    fun backFromTheRootFinishesTheActivity() {
        addImages(2)
        val activity = launch()

        activity.onBackPressed()

        // At the root, back finishes the activity instead of popping: the fragment stack still
        // holds its one entry.
        assertTrue(activity.isFinishing)
        assertEquals(1, (blackboard(activity).read<Stack<String>>("debug://fragment_stack")).size)
    }

    @Test
    fun fragmentAndLocationStacksMoveTogetherOnCommitAndBack() {
        addImages(4)
        val activity = launch()
        val bb = blackboard(activity)
        // Both stacks are read once here, and every later size check is made on these same objects
        // after each step.
        val tags = bb.read<Stack<String>>("debug://fragment_stack")
        val locations = bb.read<Stack<String>>("debug://location_key_stack")

        // Moving to a location with no matching fragment commits nothing.
        bb.publishEvent("command://MoveURL", "location://unknown")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 1), listOf(tags.size, locations.size))
        // The moving flag is empty again even though the move went nowhere.
        assertTrue(bb.isEmpty("data://on_location_moving"))

        // Clicking position 2 opens the viewer, so settle waits for the stack size rather than for
        // thumbnails.
        listOf(activity).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        StartGallery.settle(activity) { tags.size == 2 }
        assertEquals(2, locations.size)
        // The viewer's location key carries the clicked position as a query parameter.
        assertTrue(locations.peek().startsWith("location://pictures/viewer?position=2"))
        // an event that no fragment handles leaves both stacks as they are
        bb.publishEvent("command://UiEvent", EventMessage.obtain(999, 0, 0, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2, 2), listOf(tags.size, locations.size))

        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back pops one entry from each stack and returns the current location to the pictures
        // grid.
        assertEquals(listOf(1, 1), listOf(tags.size, locations.size))
        assertEquals("location://pictures", bb.read<String>("location://variable/currentv1"))
        assertTrue(tags.peek().startsWith("location://pictures@"))
        // The activity does not finish, because the stack held two entries when back was pressed.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun onlyMvpViewFragmentsAreCommitted() {
        addImages(1)
        val activity = launch()

        // commitFragment rejects a plain Fragment with an AssertionError, and the fragment stack
        // keeps only its root entry.
        assertThrows(AssertionError::class.java) { activity.commitFragment(Fragment(), "plain", null) }
        assertEquals(1, blackboard(activity).read<Stack<String>>("debug://fragment_stack").size)
    }
}
